/*
 * Binds ImChannel items to list rows that show the channel name and a capped count of unseen
 * messages in the custom red colour. getView reuses a recycled row when one is given and otherwise
 * inflates channel_list_adapter_view, then fills it from the item at that position. Both
 * constructors go through setUp, which stores the context and builds the colour helper used for
 * the count.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldarel.CustomColors;
import com.taldarel.R;

import java.util.List;

public class ImChannelListAdapter extends ArrayAdapter<ImChannel> {

    Context mContext;

    CustomColors colors;

    public ImChannelListAdapter(Context context, int resource, ListView listView) {
        super(context, resource);

        this.setUp(context);
    }

    public ImChannelListAdapter(Context context, int resource, List<ImChannel> items) {
        super(context, resource, items);

        this.setUp(context);
    }

    private void setUp(Context context) {
        this.mContext = context;

        this.colors = new CustomColors(this.mContext);
    }


    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {

        View v = convertView;


        // Inflating only when convertView is null lets the list recycle rows instead of building a
        // new view for every position.
        if ( v == null )
        {
            LayoutInflater vi;

            vi = LayoutInflater.from(getContext());


            v = vi.inflate( R.layout.channel_list_adapter_view, null );
        }


        // A null item leaves the row's previous contents in place.
        ImChannel p = getItem(position);

        if ( p != null )
        {

            TextView name = (TextView) v.findViewById(R.id.channel_name );
            TextView unreadMessages = (TextView) v.findViewById(R.id.channel_unread_messages_num );

            unreadMessages.setTextColor(this.colors.getPTDRedCust());

            if(name != null) {
                name.setText(p.getName());
            }

            if(unreadMessages != null) {

                // The count shows as empty for no unseen messages, as the number for 1 to 20, and
                // as "20+" above 20. For example, 25 shows "20+" and 7 shows "7".
                String unreadMessageCount = "";

                if( p.getUnseenMessageCount() > 20) {
                    unreadMessageCount = "20+";
                }
                else if( p.getUnseenMessageCount() > 0) {
                    unreadMessageCount = p.getUnseenMessageCount().toString();
                }

                unreadMessages.setText(unreadMessageCount);
            }
        }


        return v;
    }
}
