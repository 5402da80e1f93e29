/*
 * Acts as the client-side RMI proxy for RemoteManagement: each remote method sends its arguments
 * through the inherited RemoteRef `ref` and returns the server's result. The static initializer
 * checks once whether RemoteRef has the reflective invoke(Remote, Method, Object[], long) form. If
 * it does, every call goes through that form with a cached Method and a per-method hash. Otherwise
 * calls use the stream protocol in a fixed order: newCall with an index into `operations`, write
 * the arguments, invoke, read the return, then done. On both paths, runtime and remote exceptions
 * pass through unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package idman.rmi.impl;

import idman.rmi.RemoteContext;
import idman.rmi.RemoteContextListener;
import idman.rmi.RemoteManagement;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RemoteManagementImpl_Stub
    extends RemoteStub
    implements RemoteManagement, Remote
{
    /**
     * Signatures for the stream protocol, indexed 0 to 7; each method passes its own fixed index
     * to newCall, so reordering this array would send calls under the wrong signature.
     */
    private static final Operation[] operations = {
	new Operation("void addRemoteContextListener(idman.rmi.RemoteContextListener, idman.rmi.RemoteContext)"),
	new Operation("idman.rmi.RemoteContext createRemoteContext(java.net.InetAddress, int, java.lang.String, java.lang.String)"),
	new Operation("void destroyRemoteContext(idman.rmi.RemoteContext)"),
	new Operation("int prepareConnection(idman.rmi.RemoteContext)"),
	new Operation("void removeRemoteContextListener(idman.rmi.RemoteContextListener, idman.rmi.RemoteContext)"),
	new Operation("byte requestData(java.lang.String, java.lang.String[], java.lang.String[], java.lang.String, idman.rmi.RemoteContext)[][]"),
	new Operation("byte signDocument(byte[], idman.rmi.RemoteContext)[]"),
	new Operation("byte verifyDocument(byte[], idman.rmi.RemoteContext)[][]")
    };
    
    /**
     * Interface hash sent with every stream-protocol call through newCall; the reflective path
     * does not use it.
     */
    private static final long interfaceHash = -2239483387508183658L;
    
    /**
     * Stubs are serializable through RemoteObject and travel between JVMs as objects, so the
     * version stays fixed.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Set once by the static initializer and read by every remote method to choose between the
     * reflective and the stream-protocol call.
     */
    private static boolean useNewInvoke;
    /**
     * Cached reflective handles for the eight interface methods; they are only assigned, and only
     * read, when useNewInvoke is true.
     */
    private static java.lang.reflect.Method $method_addRemoteContextListener_0;
    private static java.lang.reflect.Method $method_createRemoteContext_1;
    private static java.lang.reflect.Method $method_destroyRemoteContext_2;
    private static java.lang.reflect.Method $method_prepareConnection_3;
    private static java.lang.reflect.Method $method_removeRemoteContextListener_4;
    private static java.lang.reflect.Method $method_requestData_5;
    private static java.lang.reflect.Method $method_signDocument_6;
    private static java.lang.reflect.Method $method_verifyDocument_7;
    
    static {
	try {
	    // The returned Method is discarded; the call only checks whether the reflective invoke
	    // exists, and throws NoSuchMethodException if it does not.
	    java.rmi.server.RemoteRef.class.getMethod("invoke", new java.lang.Class[] { java.rmi.Remote.class, java.lang.reflect.Method.class, java.lang.Object[].class, long.class });
	    // Set before the lookups so that a failing getMethod below drops into the catch, which
	    // resets the flag; the flag is then never true while a handle is missing.
	    useNewInvoke = true;
	    $method_addRemoteContextListener_0 = idman.rmi.RemoteManagement.class.getMethod("addRemoteContextListener", new java.lang.Class[] { idman.rmi.RemoteContextListener.class, idman.rmi.RemoteContext.class });
	    $method_createRemoteContext_1 = idman.rmi.RemoteManagement.class.getMethod("createRemoteContext", new java.lang.Class[] { java.net.InetAddress.class, int.class, java.lang.String.class, java.lang.String.class });
	    $method_destroyRemoteContext_2 = idman.rmi.RemoteManagement.class.getMethod("destroyRemoteContext", new java.lang.Class[] { idman.rmi.RemoteContext.class });
	    $method_prepareConnection_3 = idman.rmi.RemoteManagement.class.getMethod("prepareConnection", new java.lang.Class[] { idman.rmi.RemoteContext.class });
	    $method_removeRemoteContextListener_4 = idman.rmi.RemoteManagement.class.getMethod("removeRemoteContextListener", new java.lang.Class[] { idman.rmi.RemoteContextListener.class, idman.rmi.RemoteContext.class });
	    $method_requestData_5 = idman.rmi.RemoteManagement.class.getMethod("requestData", new java.lang.Class[] { java.lang.String.class, java.lang.String[].class, java.lang.String[].class, java.lang.String.class, idman.rmi.RemoteContext.class });
	    $method_signDocument_6 = idman.rmi.RemoteManagement.class.getMethod("signDocument", new java.lang.Class[] { byte[].class, idman.rmi.RemoteContext.class });
	    $method_verifyDocument_7 = idman.rmi.RemoteManagement.class.getMethod("verifyDocument", new java.lang.Class[] { byte[].class, idman.rmi.RemoteContext.class });
	} catch (java.lang.NoSuchMethodException e) {
	    // With the flag false, every method takes the stream path and never reads the null Method
	    // fields.
	    useNewInvoke = false;
	}
    }
    
    /** Constructors. */ 
    public RemoteManagementImpl_Stub() {
	// Used when the stub is deserialized, where RemoteObject restores `ref` from the stream.
	super();
    }
    
    public RemoteManagementImpl_Stub(RemoteRef ref) {
	// Every remote method calls through this reference.
	super(ref);
    }
    
    /** Remote Methods. */ 
    public void addRemoteContextListener(RemoteContextListener arg1, RemoteContext arg2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		// Arguments are boxed in declared order, and the long identifies the method to the server.
		ref.invoke(this, $method_addRemoteContextListener_0, new java.lang.Object[] { arg1, arg2 }, -172113082368425068L);
	    } else {
		// Index 0 selects the addRemoteContextListener signature in `operations`.
		RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    // The write order must match the parameter order the server reads.
		    out.writeObject(arg1);
		    out.writeObject(arg2);
		} catch (java.io.IOException readException) {
		    // MarshalException is a RemoteException, so it leaves through the RemoteException
		    // clause unchanged rather than being wrapped.
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		// A void result has nothing to read, so the call is released right after invoke.
		ref.done(call);
	    }
	} catch (java.lang.RuntimeException readException) {
	    // Unchecked exceptions from the call reach the caller as they are.
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    // Only checked exceptions that are not RemoteExceptions end here, because the interface
	    // declares RemoteException alone.
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public RemoteContext createRemoteContext(InetAddress arg1, int arg2, String arg3, String arg4)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The int port is boxed into an Integer because the reflective form takes only objects.
		return (RemoteContext) ref.invoke(this, $method_createRemoteContext_1, new java.lang.Object[] { arg1, new java.lang.Integer(arg2), arg3, arg4 }, 7160493674975742350L);
	    } else {
		// Index 1 selects createRemoteContext.
		RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		    // The stream path writes the int as a primitive, not as an object.
		    out.writeInt(arg2);
		    out.writeObject(arg3);
		    out.writeObject(arg4);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    // A wrong return type raises ClassCastException, which is unchecked and passes through
		    // the outer catch.
		    return (RemoteContext) in.readObject();
		} catch (java.io.IOException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} catch (java.lang.ClassNotFoundException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} finally {
		    // done runs whether reading succeeded or failed, so the call is always released after
		    // invoke returns.
		    ref.done(call);
		}
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public void destroyRemoteContext(RemoteContext arg1)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_destroyRemoteContext_2, new java.lang.Object[] { arg1 }, 844681334387351430L);
	    } else {
		// Index 2 selects destroyRemoteContext.
		RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public int prepareConnection(RemoteContext arg1)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The reflective form returns the int boxed as an Integer, which is unboxed here.
		return ((java.lang.Integer) ref.invoke(this, $method_prepareConnection_3, new java.lang.Object[] { arg1 }, 5579109182439975290L)).intValue();
	    } else {
		// Index 3 selects prepareConnection.
		RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    // Reading a primitive cannot raise ClassNotFoundException, so only IOException is
		    // mapped.
		    return in.readInt();
		} catch (java.io.IOException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public void removeRemoteContextListener(RemoteContextListener arg1, RemoteContext arg2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_removeRemoteContextListener_4, new java.lang.Object[] { arg1, arg2 }, 8294230665450433695L);
	    } else {
		// Index 4 selects removeRemoteContextListener.
		RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		    out.writeObject(arg2);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public byte[][] requestData(String arg1, String[] arg2, String[] arg3, String arg4, RemoteContext arg5)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		return (byte[][]) ref.invoke(this, $method_requestData_5, new java.lang.Object[] { arg1, arg2, arg3, arg4, arg5 }, -1203935764608195636L);
	    } else {
		// Index 5 selects requestData; five arguments follow in declared order.
		RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		    out.writeObject(arg2);
		    out.writeObject(arg3);
		    out.writeObject(arg4);
		    out.writeObject(arg5);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    // The returned byte array of arrays arrives as one serialized object.
		    return (byte[][]) in.readObject();
		} catch (java.io.IOException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} catch (java.lang.ClassNotFoundException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public byte[] signDocument(byte[] arg1, RemoteContext arg2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		return (byte[]) ref.invoke(this, $method_signDocument_6, new java.lang.Object[] { arg1, arg2 }, -6492028285788520923L);
	    } else {
		// Index 6 selects signDocument.
		RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		    out.writeObject(arg2);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    return (byte[]) in.readObject();
		} catch (java.io.IOException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} catch (java.lang.ClassNotFoundException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
    
    public byte[][] verifyDocument(byte[] arg1, RemoteContext arg2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		return (byte[][]) ref.invoke(this, $method_verifyDocument_7, new java.lang.Object[] { arg1, arg2 }, 840278686013755562L);
	    } else {
		// Index 7 selects verifyDocument.
		RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
		try {
		    java.io.ObjectOutput out = call.getOutputStream();
		    out.writeObject(arg1);
		    out.writeObject(arg2);
		} catch (java.io.IOException readException) {
		    throw new java.rmi.MarshalException("error marshalling arguments", readException);
		}
		ref.invoke(call);
		try {
		    java.io.ObjectInput in = call.getInputStream();
		    return (byte[][]) in.readObject();
		} catch (java.io.IOException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} catch (java.lang.ClassNotFoundException readException) {
		    throw new java.rmi.UnmarshalException("error unmarshalling return", readException);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (java.lang.RuntimeException readException) {
	    throw readException;
	} catch (java.rmi.RemoteException readException) {
	    throw readException;
	} catch (java.lang.Exception readException) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", readException);
	}
    }
}
