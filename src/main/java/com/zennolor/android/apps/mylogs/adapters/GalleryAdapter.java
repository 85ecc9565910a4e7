/*
 * Shows a list of attachments as captioned tiles, each with "name (extension)" text and an image
 * chosen from the extension's MIME type. Image attachments get a bitmap decoded from their path at
 * about 250 by 200 dp. Audio gets a music icon, and anything else, including unknown extensions,
 * gets a file icon. Views are recycled through a ViewHolder, and a recycled tile frees the bitmap
 * it decoded before it is reused.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.util.List;

public class GalleryAdapter extends BaseAdapter 
{
    private Context m_Context;
    private List<Attachment> m_attachments;
    /**
     * Resource id of the tile background, read from the theme once in the constructor.
     */
    int m_GalleryItemBackground;
    
    
    public class ViewHolder
    {        
    	TextView tvText;
    	ImageView ivImage;
    	boolean hasThumbnail;	// the image is a bitmap decoded here, not a shared icon
    }
 
    
    /**
     * Reads the first attribute of the HelloGallery styleable as the background resource, falling
     * back to 0 if it is unset, then recycles the TypedArray.
     */
    public GalleryAdapter(Context context, List<Attachment> attachments) 
    {
        m_Context = context;
        m_attachments = attachments;
        TypedArray attr = m_Context.obtainStyledAttributes(R.styleable.HelloGallery);
        m_GalleryItemBackground = attr.getResourceId(0, 0);
        attr.recycle();
    }

 
    public int getCount() 
    {
        return m_attachments.size();
    }
 
    
    /**
     * Returns the position itself, not the Attachment.
     */
    public Object getItem(int position) 
    {
        return position;
    }
 
    
    public long getItemId(int position) 
    {
        return position;
    }
 
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ViewHolder viewHolder;
    	
    	if (convertView == null)
        {	
            convertView = View.inflate(m_Context, R.layout.attachment_caption, null);

            viewHolder = new ViewHolder();
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.caption_text);
            viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.image_icon);
            
            convertView.setTag(viewHolder);
        }
        else 
        {
        	viewHolder = (ViewHolder) convertView.getTag();
        	// Free the thumbnail of the recycled view before loading a new one. The icons' bitmaps
        	// belong to the resources and are shared, so they are left alone.
        	Drawable dImage = viewHolder.ivImage.getDrawable();
			if(dImage != null && viewHolder.hasThumbnail)		
			{
				viewHolder.hasThumbnail = false;
				Bitmap bitmap = ((BitmapDrawable)dImage).getBitmap();
				bitmap.recycle();
				Utils.clearAllResources();
				viewHolder.ivImage.setImageBitmap(null);
			}
        }    
		
		Attachment attachment = m_attachments.get(position);
		String ext = attachment.getExtension();
		// MimeTypeMap returns null for unknown extensions, which falls through to the file icon.
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String mimeType = mime.getMimeTypeFromExtension(ext);
		String text = String.format("%s (%s)", attachment.getName(), attachment.getExtension());
		viewHolder.tvText.setText(text);
		
		
		viewHolder.ivImage.setBackgroundResource(m_GalleryItemBackground);
		
		if(mimeType != null && mimeType.startsWith("image"))
		{			
			// The target size is converted from dp to pixels so the decoded thumbnail matches the
			// screen density.
			int width = (int)Utils.convertDpToPixel(250, m_Context);
			int height = (int)Utils.convertDpToPixel(200, m_Context);			
			Bitmap bitmap = Utils.decodeSampledBitmapFromResource(
					attachment.getPath(), 
					width, 
					height);
			viewHolder.ivImage.setImageBitmap(bitmap);
			// The flag is set only when decoding produced a bitmap; the icon branches below leave
			// it as it was.
			viewHolder.hasThumbnail = bitmap != null;
		}
		else if(mimeType != null && mimeType.startsWith("audio"))
		{
			viewHolder.ivImage.setImageResource(R.drawable.music_icon);
		}
		else viewHolder.ivImage.setImageResource(R.drawable.file_icon);
        
        return convertView;
    }
}
