/*
 * Maps a stored rating number to its drawable by array index: 0 gives the blank image and 4 gives
 * the red star.
 */
package com.zennolor.android.apps.mylogs.adapters;

import com.zennolor.android.apps.mylogs.R;

public class RatingsAdapter {
	
    private static Integer[] m_RatingIds ={
        	R.drawable.rating_blank,
        	R.drawable.rating_one,
        	R.drawable.rating_two,
        	R.drawable.rating_three,
        	R.drawable.rating_star_red,
        	R.drawable.rating_star_yellow,
        	R.drawable.rating_star_green,
        	R.drawable.rating_face_1,
        	R.drawable.rating_face_2,
        	R.drawable.rating_face_3,
        };
    
    public static int getRatingID(int logRating) {
    	
    	// A rating below 0 or above 9 throws ArrayIndexOutOfBoundsException.
    	return m_RatingIds[logRating];
    }
}
