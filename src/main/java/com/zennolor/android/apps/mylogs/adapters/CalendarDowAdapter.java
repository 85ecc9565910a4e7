/*
 * Supplies the seven day-of-week headers above the calendar grid. Each header is the abbreviated
 * weekday name from "EEE" in the default locale, starting on Sunday or Monday as the week-start
 * setting read at construction says. This lines the columns up with CalendarAdapter's day cells.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarDowAdapter extends BaseAdapter
{
	private Context context;
    boolean isStartWeekOnMonday = false;
	
	public CalendarDowAdapter(Context context)
	{
		this.context = context;
		isStartWeekOnMonday = ApplicationSettings.isWeekStartDayMonday(context);
	}


	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		if(convertView == null)
		{
		   convertView = View.inflate(context, R.layout.day_of_week, null);
		}     
		
		TextView tvDOW = (TextView) convertView.findViewById(R.id.textViewDayOfWeek);
		
	   	SimpleDateFormat ymdFormat = new SimpleDateFormat("EEE");
      	Calendar cal = Calendar.getInstance();
	    
        if(isStartWeekOnMonday)
        {
        	// For a Monday start, positions 0 to 5 map to Calendar values 2 (Monday) to 7
        	// (Saturday) and position 6 wraps to Sunday; otherwise position + 1 gives Sunday (1)
        	// through Saturday (7).
        	if(position == 6)
        	{
        		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        	}
        	else
        	{
        	   cal.set(Calendar.DAY_OF_WEEK, position+2);			   
        	}
		   	   
		   	String day = ymdFormat.format(cal.getTime());         		   
		   	tvDOW.setText(day);   
        }
        else
        {
        	cal.set(Calendar.DAY_OF_WEEK, position+1);	

		   	String day = ymdFormat.format(cal.getTime());
		   	tvDOW.setText(day);	         
        }	    
		
		return convertView;
	}


}
