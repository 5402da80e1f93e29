package idman.rules;

import idman.dbi.Database;
import idman.mngt.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import psman.data.Chain;
import psman.data.Rule;
import psman.dbi.DBI;

/**
 * Dient dem Auswerten einer Folge von Regeln (Regelkette)
 * und dem Ausführen der dabei zutreffenden Aktionen.
 */
public class ChainEvaluator
{
     /**
     * Diese Variable steuert die Anzeige von Statusmeldungen.
     */
    static public boolean debug = false;

    /**
     * Wertet die Regelkette mit Namen <i>chainname</i> aus.
     * @param chainname Name der auszuwertenden Regelkette.
     * @param listener Objekt, welches vor dem Bestätigen einer Warnung aufgerufen wird.
     * @param id wird an Bedingungen und Aktionen weitergereicht.
     * @param content wird an Bedingungen und Aktionen weitergereicht.
     * @param context Objekt, welches Kontextdaten für eine Kettenauswertung enthält.
     * @return true, wenn mit der Aktion fortgefahren werden darf. False, wenn nicht und bei anderweitigen Fehlern.
     */
    static public boolean evaluate(String chainname, ChainEvaluationListener listener, String id, byte[] content, Context context)
    {
        long[] times = new long[10];
        if(debug)
        {
            for(int i=0; i<10; i++)
            {
                times[i] = 0;
            }
            times[0] = System.currentTimeMillis();
        }
        DBI dbi = null;
        int rank = 1;           // Nummer der Regel
        String cond = null;     // Bedingung
        String action = null;   // Aktion
        String para = null;     // Parameter der Regel

        // DBI holen
        try
        {
            dbi = Database.getDBI(context);
        }
        catch(Exception e)
        {
            System.err.println("Could not connect to database.");
            System.err.println("Context: " + context);
            e.printStackTrace();
            return false;
        }

        // Fehlerbehandlung: Regel abarbeiten
        try
        {
            // Regeln nacheinander abarbeiten
            while(true)
            {
                if(debug) times[1] = System.currentTimeMillis();
                // Regel holen und ermitteln, ob sie zutrifft
                Chain chain = dbi.selectChain(chainname);
                Rule rule = dbi.selectRule(chain.getID(), rank);
                cond = rule.getCondition();
                action = rule.getAction();
                para = rule.getParameter();
                if(debug) times[2] = System.currentTimeMillis();
                Class ccond = Class.forName(cond);
                if(debug) times[3] = System.currentTimeMillis();
                Condition icond = (Condition)ccond.newInstance();
                if(debug) times[4] = System.currentTimeMillis();
                boolean match = icond.match(id, content, context, para);
                if(debug) times[5] = System.currentTimeMillis();
                if(match)               // Aktion durchführen
                {
                    if("ACCEPT".equalsIgnoreCase(action)) return true;
                    if("REJECT".equalsIgnoreCase(action)) return false;
                    if("WARN".equalsIgnoreCase(action))
                    {
                        boolean cont = true;
                        if(listener != null) cont = listener.doWarning(chainname, icond, id, content, context, para);
                        if(!cont) return false;
                        rank++;
                    }
                    else if(action.toUpperCase().startsWith("CALL "))                // Kette (chain) aufrufen
                    {
                        chainname = action.substring(5, action.length());
                        rank = 1;
                    }
                    else
                    {
                        perform(action, id, content, context); // eine andere Aktion ausführen
                        rank++;
                    }
                }
                else    // Bedingung wurde nicht erfüllt -> nächste Regel
                {
                    rank++;
                } // ende if(bedingung)
                if(debug)
                {
                    times[6] = System.currentTimeMillis();
                    System.out.println("ChainEvaluator: Times: ");
                    for(int i=0; i<6; i++) System.out.print(times[i+1]-times[i] + ",");
                    System.out.print("\n");
                }
            } // ende while(true)
        }
        catch(ClassNotFoundException cnfe)
        {
            System.err.println("Class not found (" + cond + ")");
            System.err.println("Maybe mistyped or wrong $CLASSPATH.");
            cnfe.printStackTrace();
        }
        catch(ClassCastException cce)
        {
            System.err.println("Class is no Condition (" + cond + ")");
            System.err.println("Maybe mistyped.");
            cce.printStackTrace();
        }
        catch(InstantiationException ie)
        {
            System.err.println("Class could not instantiate (" + cond + ")");
            System.err.println("Maybe default-constructor not visible.");
            ie.printStackTrace();
        }
        catch(Exception e)
        {
            System.err.println("Error accessing Database.");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Führt eine Aktion nach dem Schema Paket.Klasse.Methode aus.
     * @param action Aktion, welche ausgeführt werden soll.
     * @param id wird an die Aktion weitergereicht.
     * @param content wird an die Aktion weitergereicht.
     * @param context wird an die Aktion weitergereicht.
     */
    static protected void perform(String action, String id, byte[] content, Context context)
    {
        try
        {
            long[] times = new long[10];
            if(debug) times[0] = System.currentTimeMillis();
            int idx = action.lastIndexOf(".");
            String method = action.substring(idx+1, action.length());
            String cname = action.substring(0, idx);
            Class caction = Class.forName(cname);
            Object iaction = caction.newInstance();
            if(debug) times[1] = System.currentTimeMillis();
            Class[] parms = {String.class, String.class, Context.class};
            Method maction = caction.getMethod(method, parms);
            Object[] args = {id, content, context};
            if(debug) times[2] = System.currentTimeMillis();
            maction.invoke(iaction, args);
            if(debug)
            {
                times[3] = System.currentTimeMillis();
                System.out.println("Chainevaluator.perform: Times: create action class: " + (times[1] - times[0]) + 
                                   "\n                                 get action method: " + (times[2] - times[1]) +
                                   "\n                                    perform action: " + (times[3] - times[2])); 
            }
	}	// für einzelne Ausnahmen wird je ein catch ausgeführt und das jeweilige Logbuch
		// geschrieben.
        catch(ArrayIndexOutOfBoundsException aioobe)
        {
            System.err.println("Mistyped: " + action);
            aioobe.printStackTrace();
        }
        catch(NoSuchMethodException nsme)
        {
            System.err.println("Method not found (" + action + ")");
            System.err.println("Maybe mistyped.");
            nsme.printStackTrace();
        }
        catch(SecurityException se)
        {
            System.err.println("Security Exception (" + action + ")");
            System.err.println("Maybe class is not visible.");
            se.printStackTrace();
        }
        catch(IllegalAccessException iae)
        {
            System.err.println("IllegalAccessException (" + action + ")");
            System.err.println("Maybe method is not visible.");
            iae.printStackTrace();
        }
        catch(ClassNotFoundException cnfe)
        {
            System.err.println("Class not found (" + action + ")");
            System.err.println("Maybe mistyped or wrong $CLASSPATH.");
            cnfe.printStackTrace();
        }
        catch(InvocationTargetException ite)
        {
            System.err.println("Method threw Exception.");
            System.err.println("Check arguments:");
            System.err.println("Id     : " + id);
            System.err.println("Content: " + content);
            System.err.println("Context: " + context);
            ite.printStackTrace();
        }
        catch(InstantiationException ie)
        {
            System.err.println("Could not instantiate (" + action + ")");
            System.err.println("Maybe default-constructor not visible.");
            ie.printStackTrace();
        }
        catch(Exception e)
        {
            System.err.println("Perform: Error accessing Database.");
            e.printStackTrace();
        }
    }
}
