/*
 * Adapter that feeds the shared SearchDevInfo list to the ListView, one SearchDevItemView per row.
 * SearchDevActivity changes the same list object and then calls notifyDataSetChanged.
 */
package com.mg.p2pmaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

final class SearchDevAdapter extends BaseAdapter{  
    private Context mContext; 
    private ArrayList<SearchDevInfo> searchDevInfos;
    
    public SearchDevAdapter(Context c)  
    {  
       mContext = c;  
    }   
    public SearchDevAdapter(Context c,ArrayList<SearchDevInfo> searchDevInfos)  
    {  
       mContext = c;  
       this.searchDevInfos = searchDevInfos;
    }    
    // number of found devices
    public int getCount()  
    {  
       return searchDevInfos.size(); 
    }  
     
    // device at the given position
    public Object getItem(int position)  
    {  
       return searchDevInfos.get(position);
    }  
     
     
    // item id is the position
    public long getItemId(int position)  
    {  
       // Position doubles as id, so ids change when the list is rebuilt.
       return position;  
    }  
      
    public View getView(int position, View convertView, ViewGroup parent)   
    {  
       // A recycled row is reused as a SearchDevItemView, and both branches refill it from the
       // device at position; if no list was given, the result is null.
       SearchDevItemView appView;
       if( searchDevInfos == null ){
    	   convertView = null;
       }else{
		   if (convertView == null) {// if it's not recycled,initialize some
									// attributes
			   appView = new SearchDevItemView(mContext);
			   appView.updateView(searchDevInfos.get(position));
			   convertView = appView;
		   } else {
			   appView = (SearchDevItemView)convertView;
			   appView.updateView(searchDevInfos.get(position));
		   }
       }
       
       return convertView;  
    }  
}
