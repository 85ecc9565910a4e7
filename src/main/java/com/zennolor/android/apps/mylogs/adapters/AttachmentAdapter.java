/*
 * Presents a list of attachments as an expandable list with a single group, whose label carries
 * the attachment count taken when the adapter is built. Every child row, whatever the group
 * position, is the attachment at that child position. Each row shows the attachment's name,
 * extension, size and an icon chosen from the MIME type of its extension.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.util.List;

public class AttachmentAdapter extends BaseExpandableListAdapter
{

	private String[] groups;
	private List<Attachment> m_attachments; 
	private Context m_context;

	
	
	
	
	public AttachmentAdapter(Context context, List<Attachment> attachments)
	{
		m_context = context;
		
		m_attachments = attachments;					
				
		// The count is read once here, so the header text does not follow later changes to the
		// list.
		String groupName = "Attachments (" +  attachments.size() + ")";
		groups = new String[1];
		groups[0] = groupName;
		
	}
	
	
	

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return m_attachments.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return m_attachments.size();
	}

	
	
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,ViewGroup parent)
	{

		
		// A new row is inflated on every call, so each row's views start from the layout's state.
		View view = View.inflate(m_context, R.layout.list_child_row_attachment, null);
		
		Attachment attachment = (Attachment) getChild(groupPosition, childPosition);
		
		TextView tvText = (TextView) view.findViewById(R.id.textAttachmentName);
		String text = String.format("%s", attachment.getName());
		tvText.setText(text);
		
		TextView tvSize = (TextView) view.findViewById(R.id.textAttachmentSize);
		String size = String.format("Type: %s  Size: %s", attachment.getExtension(), attachment.getSize());
		tvSize.setText(size);

		String ext = attachment.getExtension();
		// MimeTypeMap returns null for an unknown extension, which falls through to the generic
		// file icon; for example "jpg" gives image/jpeg and a thumbnail, and "mp3" gives
		// audio/mpeg and the music icon.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				
		ImageView ivImage = (ImageView) view.findViewById(R.id.imgIcon);
		
		if(mimeType != null && mimeType.startsWith("image"))
		{			
			// The thumbnail is decoded from the attachment's file path, sampled to a 25dp square
			// converted to pixels for this device.
			int w = (int) Utils.convertDpToPixel(25, m_context);
			int h = (int) Utils.convertDpToPixel(25, m_context);
			
			Bitmap bitmap = Utils.decodeSampledBitmapFromResource(attachment.getPath(), w, h);
			ivImage.setImageBitmap(bitmap);				
		}
		else if(mimeType != null && mimeType.startsWith("audio"))
		{
			ivImage.setImageResource(R.drawable.music_icon);			
		}
		else
		{
			ivImage.setImageResource(R.drawable.file_icon);			
		}
		
		return view;
	}

	
	
	
	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {

		View view = View.inflate(m_context, R.layout.list_group_row_attachment, null);
		
		TextView tv = (TextView) view.findViewById(R.id.textGroupLogType);
		tv.setText(getGroup(groupPosition).toString());
		
		TextView tvExpander = (TextView) view.findViewById(R.id.txtExpander);
		
		// The expander marker switches between two characters with the group's expanded state.
		if(isExpanded)
		{
			tvExpander.setText("" + (char)8211);			
		}
		else
		{
			tvExpander.setText("+");
		}

		return view;
	}

	
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	
	
}
