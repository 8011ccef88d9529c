/*
 * Text printer that prefixes each line with its thread number and hands out the object and name
 * numbers shown in trace headers. Object numbers live in a static identity-hash map shared by all
 * printers, while each printer keeps its own stack and newState flag. pushID, popID and newState
 * are driven by the format's constructor snippets and new-expression code.
 */
package bralazo.agent.bralazo_log;

import bralazo.agent.flexible_log.DamidaFlexiblePrinter;
import bralazo.agent.flexible_log.DamidaFlexibleTextPrinter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class DamidaBralazoPrinter extends DamidaFlexibleTextPrinter{

	protected static Map<Integer, Long> idMap = new HashMap<>();
	protected static Long idStamp = new Long(0);
	public boolean newState;
	public Stack<Long> idStack;
	protected static Map<String, Long> methMap = new HashMap<>();
	protected static Long methStamp = new Long(1);
	public String thread;
	
	public DamidaBralazoPrinter(boolean gzip) {
		super(gzip);
		idMap.put(null, new Long(0));
		newState = false;
		idStack = new Stack<Long>();
		thread = "@"+getLogThread().getId()+" ";
	}
	
	@Override
	public DamidaFlexiblePrinter<String> clone() {
		return new DamidaBralazoPrinter(gzip);
	}
	
	@Override
	public void writeOutputStream(String log) throws IOException{
		// Each line gets the "@<threadId> " prefix built in the constructor.
		super.writeOutputStream(thread + log);
	}
	
    @Override
    public void doFirst() {
    	try {
			super.writeOutputStream("@thread "+getLogThread().getId()+" = \""+getLogThread().getName()+"\"");
		} catch (IOException e) {
		}
    }
	
	public long pushID() {
		Long id;
		// A fresh number is taken when newState is set or the stack is empty. Otherwise the top
		// number is repeated: a stack of [4] makes pushID return 4 and leaves [4,4].
		if(newState || idStack.size() <= 0) {
			// idStamp is a new Long after each increment, so the map's lock guards it, as in getID.
			synchronized(idMap) {
				id = new Long(idStamp++);
			}
			newState = false;
		} else
			id = idStack.peek();
		idStack.add(id);
		return id;
	}
	
	public long getID(Object o) {
		Integer hash = System.identityHashCode(o);
		synchronized(idMap) {
			Long id = idMap.get(hash);
		    if(id == null) {
				synchronized(idStamp) {
					idMap.put(hash, id = idStamp++);
				}
		    }
		    return id.longValue();
		}
	}
	
	public void popID(Object o) {
		// Binds the most recently pushed number to o's identity hash, replacing any earlier
		// binding, so a later getID(o) returns the constructor's number.
		if(o == null || idStack.size() <= 0) return;
		Integer hash = System.identityHashCode(o);
		synchronized(idMap) {
			idMap.put(hash, idStack.pop());
		}
		newState = false;
	}
	
	public void newState () {
		newState = true;
	}
	
	/**
	 * Numbers names from 1 upward, one number per distinct name: "a", "b", "a" yield 1, 2, 1.
	 */
	public static long getFromID(String name) {
		synchronized(methMap) {
			Long id = methMap.get(name);
			if(id == null) {
				synchronized(methStamp) {
					methMap.put(name, id = methStamp++);
				}
			}	
			return id.longValue();
		}
	}
}
