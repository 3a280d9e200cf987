/*
 * Lists member email addresses, one row each, with a remove icon on every row. Rows reuse recycled
 * views through a ViewHolder kept in the view's tag. A click on a row's remove icon reads that
 * row's email from the icon's tag and passes it to onMemberRemoved.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter implements View.OnClickListener {
    
    private final Activity activity;
    private final ArrayList<String> members;
    
    public MemberListAdapter(Activity activity, ArrayList<String> members) {
        this.activity = activity;
        this.members = members;
    }
    
    @Override
    public int getCount() {
        return members.size();
    }
    
    @Override
    public Object getItem(int i) {
        return members.get(i);
    }
    
    @Override
    public long getItemId(int i) {
        return 0;
    }
    
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder holder;
        // Listeners are attached only when a row is first inflated; a recycled row keeps them, and
        // the per-row data is rebound below.
        if(view==null){
            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_group_add_member_adapter,viewGroup,false);
            holder = new ViewHolder();
            holder.emailText = (TextView)view.findViewById(R.id.txt_member_emailid);
            holder.removeButton = (ImageView)view.findViewById(R.id.img_remove);
            holder.separator = view.findViewById(R.id.seperator);
            view.setOnClickListener(this);
            holder.removeButton.setOnClickListener(this);
            view.setTag(holder);
        }else
            holder = (ViewHolder) view.getTag();

        String emailStr = (String) getItem(i);
        holder.emailText.setText(emailStr);
        // The email is stored on the icon at every bind, so after recycling a click reports the
        // row now shown, not the one first inflated there.
        holder.removeButton.setTag(emailStr);
        // The last row hides its separator, and setting VISIBLE in the other branch undoes a GONE
        // left on a recycled view. With three emails, only position 2 hides it.
        if(i == getCount()-1){
            holder.separator.setVisibility(View.GONE);
        }else {
            holder.separator.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Whole-row clicks arrive here too, but they match only the default case.
        switch(v.getId()){
            case R.id.img_remove:
                onMemberRemoved((String)v.getTag());
                break;
            default:
                break;
        }
    }

    static class ViewHolder{
        TextView emailText;
        ImageView removeButton;
        View separator;
    }

    public void onMemberRemoved(String email){

    }
}
