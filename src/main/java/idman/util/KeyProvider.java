/*
 * Keeps bounded queues of pre-generated 1024-bit RSA and DSA key pairs, so callers can take a pair
 * without waiting for generation. run decides which queue to fill by comparing the current thread
 * with rsaThread and dsaThread. A producer adds to its queue under the queue's lock and waits once
 * the queue holds BUFFER pairs. getRSAPair and getDSAPair remove the oldest pair and notify the
 * producer, and return null instead of blocking when the queue is empty.
 */
package idman.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class KeyProvider extends Object implements Runnable
{
    static Thread rsaThread = null;
    static Thread dsaThread = null;
    
    static Vector rsaVector = new Vector();
    static Vector dsaVector = new Vector();
    
    /**
     * Capacity of each queue. A producer waits once its queue reaches this size.
     */
    static int BUFFER = 5;
    
    /**
     * Debug or not.
     */
    public static boolean debug = false;
    
    public static void start()
    {
    }
    
    /**
     * Takes the head of the queue under its lock, so each pair is handed out once, and notifyAll
     * wakes a producer waiting at capacity. Returns null when the queue is empty, so callers must
     * handle that case.
     */
    public static KeyPair getRSAPair()
    {
        synchronized(rsaVector)
        {
            if(rsaVector.size()>0)
            {
                KeyPair result = (KeyPair)rsaVector.elementAt(0);
                rsaVector.removeElement(result);
                rsaVector.notifyAll();
                return result;
            }
            else
            {
                return null;
            }
        }
    }
    
    /**
     * Works the same way as getRSAPair, on the DSA queue.
     */
    public static KeyPair getDSAPair()
    {
        synchronized(dsaVector)
        {
            if(dsaVector.size()>0)
            {
                KeyPair result = (KeyPair)dsaVector.elementAt(0);
                dsaVector.removeElement(result);
                dsaVector.notifyAll();
                return result;
            }
            else
            {
                return null;
            }
        }
    }
    
    /**
     * A thread that is neither rsaThread nor dsaThread returns at once without generating
     * anything.
     */
    public void run()
    {
        Thread me = Thread.currentThread();
        if(me==rsaThread)
        {
            try
            {
                KeyPairGenerator kpg =
                    KeyPairGenerator.getInstance("RSA");
                kpg.initialize(1024);
                while(true)
                {
                    // The key pair is generated outside the lock, so getters are not held up while
                    // a key is computed. Only the add is synchronised.
                    KeyPair pair = kpg.generateKeyPair();
                    synchronized(rsaVector)
                    {
                        // With a full queue the producer waits until a getter removes a pair. With
                        // BUFFER at 5, a sixth pair is held back until one is taken.
                        if(rsaVector.size()>=BUFFER)
                        {
                            try{rsaVector.wait();}
                            catch(Exception e){}
                        }
                        rsaVector.addElement(pair);
                        int i = rsaVector.size();
                        if(debug)System.out.println(
                            "KeyProvider: RSA Key ("+i+
                            ") created.");
                    }
                }
            }
            catch(NoSuchAlgorithmException nsae)
            {
                
            }
        }
        else if(me==dsaThread)
        {
            try
            {
                KeyPairGenerator kpg = 
                    KeyPairGenerator.getInstance("DSA");
                kpg.initialize(1024);
                while(true)
                {
                    KeyPair pair = kpg.generateKeyPair();
                    synchronized(dsaVector)
                    {
                        if(dsaVector.size()>=BUFFER)
                        {
                            try{dsaVector.wait();}
                            catch(Exception e){}
                        }
                        dsaVector.addElement(pair);
                        int i = dsaVector.size();
                        if(debug)System.out.println(
                            "KeyProvider: DSA Key ("+i+
                            ") created.");
                    }
                }
            }
            catch(NoSuchAlgorithmException nsae)
            {
                
            }
        }
    }
}
