package com.bbpos.bb03z;

import android.content.Context;

import java.util.Hashtable;

public class r extends l{
	private static r instance;
	
	protected r(Context context, a listener) {
		super(context, listener);
	}
	
	public static r aaa000(Context context, a listener) {
		if (listener ==null)
			throw new IllegalArgumentException("PayfunEmvSwipeControllerListener cannot be null");
		
		if (instance == null){
			if (context ==null)
				throw new IllegalArgumentException("Context cannot be null");
			
			instance = new r(context, listener);
		}else{
			j.aL = listener;
		}
		eee091 = instance;
		return instance;
	}
	
	
	public void ccc060(){
		o.aaa015("[PayfunEmvSwipeController] [deletePayfunEmvSwipeController]");
		
		ccc038();
		instance = null;
	}
	
	public interface a extends l.h{
		public void aaa000(boolean isSupported, Hashtable<String, String> tags);
		public void aaa001(boolean hasSelection, Hashtable<String, String> selectionList);
		public void aaa002(boolean isSuccess);

	}

}
