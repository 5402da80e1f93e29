/*
 * RMI skeleton that receives calls for a RemoteContextImpl, works out which operation the caller
 * asked for, runs getId on the target object and writes the returned ObjID back as the call's
 * result.
 */
package idman.rmi.impl;

public final class RemoteContextImpl_Skel implements java.rmi.server.Skeleton {
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("java.rmi.server.ObjID getId()")
    };
    
    private static final long interfaceHash = -1113973837500905954L;
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, 
        long hash) throws java.lang.Exception {
        // A negative opnum means the caller named the method by hash; only one hash is accepted,
        // and it selects operation 0, getId. A non-negative opnum must come with the matching
        // interface hash.
        if (opnum < 0) {
            if (hash == 1906132394373410682L) {
                opnum = 0;
            }
            else {
                throw new java.rmi.UnmarshalException("invalid method hash");
            }
        }
        else {
            if (hash != interfaceHash) {
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
            }
        }

        idman.rmi.impl.RemoteContextImpl server = 
	(idman.rmi.impl.RemoteContextImpl) obj;
        switch (opnum) {
            case 0:
            {
                // Released before the call because getId takes no arguments to read.
                call.releaseInputStream();
                java.rmi.server.ObjID $result = server.getId();
                try {
                    java.io.ObjectOutput out = call.getResultStream(true);
                    out.writeObject($result);
                }
                catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                break;
            }
            
            default:
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
    
    public java.rmi.server.Operation[] getOperations() {
        // A fresh array each time, though the Operation objects in it are shared.
        return operations.clone();
    }
}
