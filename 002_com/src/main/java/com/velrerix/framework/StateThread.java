/*
 * A thread base class whose byte state changes only through its synchronized methods. begin moves
 * idle state 6 to 0, clears lastResult and wakes threads blocked in waitIfIdle. transition then
 * allows the moves listed above it. reset returns any of the end states 3, 4 or 5 to idle.
 */
package com.velrerix.framework;

public abstract class StateThread extends Thread{
	
	// 6 is the idle state
	byte state = 6;
	/**
	 * This is static, so every instance shares one result. begin sets it to -1, and a successful
	 * complete overwrites it.
	 */
	public static int lastResult = 0;
	
	public static int getLastResult(){
		return lastResult;
	}
	
	public abstract void run();
	
	public synchronized byte currentState(){
		return state;
	}
	
	public synchronized boolean begin(){
		if( state == 6 ){
			state = 0;
			lastResult = -1;
		    notifyAll();
			return true;
		}else{
			return false;
		}
	}
	
	public synchronized boolean pause(){
		if( state == 1 ){
			state = 2;
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the end state it cleared, or -1 when the state was not 3, 4 or 5.
	 */
	public synchronized byte reset(){
		byte current = -1;
		if(state == 4 || state == 3 || state == 5 ){
			current = state;
			state = 6;
		}
		return current;
	}
	
	public boolean isIdle(){
		return (state == 6);
	}
	
	public synchronized boolean isPaused(){
		return (state == 2);
	}
	
	public synchronized byte requestStop(){
		// From 1 this goes to 4, and from 2 it goes to 3. In any other state nothing changes.
		if(!transition((byte)4)){
			transition((byte)3);
		}
		return state;
	}
	
	public synchronized boolean beginStop(){
		return transition((byte)3);
	}
	
	public synchronized boolean complete(int result){
		if(transition((byte)5)){
			lastResult = result;
			return true;
		}else{
			return false;
		}
	}
	
	public synchronized boolean isRunning(){
		return (state == 1);
	}
	
	// Allowed moves: 1 or 2 -> 5, 1 -> 4, 2 -> 3, 0 -> 1
	protected synchronized boolean transition(byte newState){
		if( ( newState == 5 && (state == 1 || state == 2))
		   || (newState == 4 && (state == 1))
		   || (newState == 3 && (state == 2))
		   || (newState == 1 && (state == 0))
		  ){
			state = newState;
			return true;
		}else{
			return false;
		}
	}
	
	protected synchronized void waitIfIdle() throws Exception{
        // This waits once instead of looping, so any notify returns it to the caller whatever the
        // state.
        if(state == 6){
            wait();
        }
    }
	
}
