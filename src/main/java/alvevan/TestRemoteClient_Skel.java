/*
 * Server-side RMI skeleton for TestRemoteClient. dispatch maps an incoming call to
 * checkCertificate or showWarning, reads that method's arguments in declaration order, calls the
 * method on the target object, and writes its int result to the result stream. It handles two
 * calling forms: a negative opnum names the method by its hash, while a non-negative opnum is an
 * index into operations, checked against the interface hash.
 */
package alvevan;

public final class TestRemoteClient_Skel implements java.rmi.server.Skeleton {
  
  // Constructor for Skeleton class
  public TestRemoteClient_Skel()
  {
  }
  
  // The array of Operation objects describing the remote methods.
  private static final java.rmi.server.Operation operations[] = new java.rmi.server.Operation[] {
       new java.rmi.server.Operation ("int checkCertificate(idman.rmi.RemoteContext, java.security.cert.X509Certificate)"),
       new java.rmi.server.Operation ("int showWarning(idman.rmi.RemoteContext, java.lang.String[], java.lang.String[], int)")
  };
  
  /**
   * Returns a copy, so callers cannot replace entries in the shared static array.
   */
  public java.rmi.server.Operation[] getOperations ( )
  {
    return operations.clone ( );
  }
  
  /**
   * Throws UnmarshalException for an unknown method hash or opnum. Throws
   * SkeletonMismatchException when an indexed call carries a different interface hash. Failures
   * while reading arguments or loading their classes become UnmarshalException, and failures while
   * writing the result become MarshalException.
   */
  public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash) throws java.lang.Exception
  {
    // For a negative opnum the method is chosen by its hash, and each recognised hash maps to its
    // index in operations.
    if (opnum < 0) {
      if (hash == -167801919611629785L) {
        opnum = 0;
      }
      else if (hash == 4373093382575882071L) {
        opnum = 1;
      }
      else {
        throw new java.rmi.UnmarshalException ("invalid method hash");
      }
    } else {
      if (hash != 5971205503368965062L)
          throw new java.rmi.server.SkeletonMismatchException ("interface hash mismatch");
    }
    
    // The cast assumes obj is a TestRemoteClient; any other type throws ClassCastException.
    TestRemoteClient server = (TestRemoteClient) obj;
    switch (opnum) {
      
      case 0: // checkCertificate(idman.rmi.RemoteContext, java.security.cert.X509Certificate) 
      {
        idman.rmi.RemoteContext id0;
        java.security.cert.X509Certificate id1;
        
        try {
          // Arguments are read in the same order the stub wrote them. The input stream is released
          // in the finally block even when reading fails.
          java.io.ObjectInput in = call.getInputStream ( );
          id0 = (idman.rmi.RemoteContext) in.readObject ( );
          id1 = (java.security.cert.X509Certificate) in.readObject ( );
        } catch (java.io.IOException e) {
          throw new java.rmi.UnmarshalException ("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new java.rmi.UnmarshalException ("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream ( );
        }
        int $result = server.checkCertificate (id0, id1);
        try {
          // getResultStream(true) marks a normal return before the int result is written.
          java.io.ObjectOutput out = call.getResultStream (true);
          out.writeInt ($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException ("error marshalling return", e);
        }
        break;
      }
      case 1: // showWarning(idman.rmi.RemoteContext, java.lang.String[], java.lang.String[], int) 
      {
        idman.rmi.RemoteContext id0;
        java.lang.String[] id1;
        java.lang.String[] id2;
        int id3;
        
        try {
          java.io.ObjectInput in = call.getInputStream ( );
          id0 = (idman.rmi.RemoteContext) in.readObject ( );
          id1 = (java.lang.String[]) in.readObject ( );
          id2 = (java.lang.String[]) in.readObject ( );
          // The int argument is read with readInt rather than readObject, because primitives are
          // sent unboxed.
          id3 = in.readInt ( );
        } catch (java.io.IOException e) {
          throw new java.rmi.UnmarshalException ("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new java.rmi.UnmarshalException ("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream ( );
        }
        int $result = server.showWarning (id0, id1, id2, id3);
        try {
          java.io.ObjectOutput out = call.getResultStream (true);
          out.writeInt ($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException ("error marshalling return", e);
        }
        break;
      }
      // Any index other than 0 or 1 is rejected.
      default:
        throw new java.rmi.UnmarshalException ("invalid method number");
    }
  }
  
  /**
   * Holds the same value that dispatch compares against as a literal.
   */
  private static final long interfaceHash = 5971205503368965062L;
}
