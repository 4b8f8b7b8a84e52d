/*
 * Base for a worker thread whose runs are driven through a byte-coded state machine shared with a
 * controlling thread. The controller calls begin to wake the worker from waitWhileIdle, may call
 * requestCancel, and later collects the outcome with takePending; the worker ends a run with
 * complete, markCancelled or setResult.
 */
package com.velrerix.framework;

public abstract class StateThread extends Thread
{
    /**
     * States move 6 to 0 (begin), 0 to 1, then 1 to 2 (requestCancel). States 3, 4 and 5 end a run,
     * and takePending returns them to 6.
     */
    byte state = 6;

	public abstract void run();

    /**
     * Static, so every StateThread shares one result code; begin resets it to -1.
     */
    public static int result;
    
	public final static int getResult()
    {
    	return result;
	}
	
	public final synchronized byte currentState()
	{
	    return state;
	}

	public final synchronized boolean begin()
	{
	    if( state == 6 )
	    {
	        state = 0;
	        result = -1;
	        notifyAll();
	        return true;
	    
		}
	    else
	    {
	        return false;    
		}
	    
	    
	}

	public final synchronized boolean requestCancel()
	{
	    if( state == 1 )
	    {
	        state = 2;
	        return true;
	    }
	    else
	    {
	        return false;    
		}	    	
	}

	public final synchronized byte takePending()
	{
	    // -1 means there is no finished run to collect; 3, 4 or 5 is returned once and the thread
	    // becomes idle again.
	    byte result = -1;
	    if( state == 4 ||
	        state == 3 ||
	        state == 5 )
	    {
	        result = state;
	        state = 6;
	    }
	    return result;	
	}

	public final boolean isIdle()
	{
	    if( state == 6 )
	    {
	        return true;
		}
	    else
	    {
	        return false;    
		}	    	    
	}

	public final synchronized boolean isCancelRequested()
	{
	    if( state == 2 )
	    {
	        return true;
		}
	    else
	    {
	        return false;    
		}	    	    
	}

	public final synchronized byte complete()
	{
	    // From 1 this gives 4 and from 2 it gives 3; in any other state nothing changes and the
	    // current state is returned.
	    if( !transition( (byte) 4 ) )
	    {
	        transition( (byte) 3 );
	    }
	    return state;		
	}
	
	public final synchronized boolean markCancelled()
	{
	    return transition( (byte) 3 );			
	}

	public final synchronized boolean setResult( int resultCode )
	{
	    // The code is stored only from state 1 or 2; otherwise the shared result keeps its value.
	    if( transition( (byte) 5 ) )
	    {
	        StateThread.result = resultCode;
	        return true;
	    }
	    else
	    {
	        return false;    
		}    	
	}

	public final synchronized boolean isReady()
	{
	    if( state == 1 )
	    {
	        return true;
		}
	    else
	    {
	        return false;    
		}	    	    
	}

	// Applies the state change only if it is allowed from the current state.
	protected final synchronized boolean transition( byte event )
	{
	    // Allowed: 0 to 1, 1 to 4, 2 to 3, and 1 or 2 to 5.
	    if( (event == 5 && 
	        (state == 1 || state == 2)) ||
	        (event == 4 &&  
	         state == 1) || 
	        (event == 3 &&    
	         state == 2) ||
	        (event == 1 &&   
	         state == 0 ) )
	    { 
	        state = event;
	        return true;    
		}    	
	    else
	    {
	        return false;
		}	    
	}	

	protected final synchronized void waitWhileIdle() throws Exception
	{
	    // Returns at once unless idle; otherwise blocks until begin calls notifyAll.
	    if( state == 6 )
	    {
	        wait();
		}
	}
}
