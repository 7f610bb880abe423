/*
 * Feeds an autocomplete list with address suggestions fetched through CliSrv. When the list
 * filters, performFiltering runs on the Filter's worker thread. It sends the typed text with
 * CliSrv.sendSearch and blocks on a ResultLoaderTask until CliSrv.searchStatus leaves the pending
 * value 255 or the wait runs out. publishResults then swaps in the copied list, and getView draws
 * each MessageInfo as an icon plus a title.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mdku.sis.llamenosapp.R;

import java.util.ArrayList;

/**
 * Suggestions come from CliSrv.searchResults through the items list, not from ArrayAdapter's own
 * storage; getItem and getCount read items.
 */
public class AddressAdapter extends ArrayAdapter implements Filterable {

    /**
     * Holds MessageInfo objects; publishResults replaces the whole list rather than editing it.
     */
    private ArrayList items=new ArrayList();

    public AddressAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public app.chat.MessageInfo getItem(int position) {
        return (app.chat.MessageInfo)items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Starts as the current items, so if the search or the wait throws, the old
                    // list is published again.
                    ArrayList found=items;
                    try {
                        String s=constraint.toString();
                        CliSrv.sendSearch(constraint.toString());
                        ResultLoaderTask task=new ResultLoaderTask();
                        // get() blocks this worker thread until doInBackground returns.
                        found=task.execute(s).get();
                    }
                    catch(Exception e){
                    }
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items is replaced here, on the UI thread that reads it. An empty result marks the
                // data invalid instead of changed.
                if (results != null && results.values != null) items = (ArrayList) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return myFilter;
    }


    /**
     * Waits for CliSrv.searchStatus to leave 255, then copies CliSrv.searchResults.
     */
    private static class ResultLoaderTask extends AsyncTask<Object, Object, ArrayList>{
        @Override
        protected ArrayList doInBackground(Object... params) {
            try{

                ArrayList results=new ArrayList();
                    int waitTicks=0;
                    //esperar lista
                    while (CliSrv.searchStatus == 255) {//Pendiente 255
                        waitTicks++;
                        Thread.sleep(20);
                        // 2000 waits of 20 ms cap the wait at about 40 seconds. If the status is
                        // still 255 after that, an empty list is returned.
                        if (waitTicks >= 2000) break;
                    }

                    if (CliSrv.searchStatus != 255) {

                        try {
                            // Copying into a new list keeps later changes to CliSrv.searchResults
                            // out of the adapter. An exception partway through keeps what was
                            // copied so far.
                            for (int ii = 0; ii < CliSrv.searchResults.size(); ii++) {

                                results.add(CliSrv.searchResults.get(ii));

                            }
                        }
                        catch(Exception e){
                        }

                    }

                    return results;

            }
            catch(Exception e){

                return null;
            }
        }



    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.auto_complete_layout, parent, false);
        // A position outside items returns the inflated row with no icon or text set.
        if (position<items.size()) {
            app.chat.MessageInfo address = (app.chat.MessageInfo) items.get(position);
            TextView nameTextView = (TextView) rowView.findViewById(R.id.countryName);
            ImageView img=rowView.findViewById(R.id.auto_complete_layout_img);
            // isPlace chooses the reference icon; otherwise the street icon is used.
            img.setImageResource(address.isPlace()?R.drawable.referencia:R.drawable.calle);

            String s= address.getTitleOrEmpty();
            // The subtitle is appended only when selectedLocalidad is -1, e.g. "Title (Subtitle)".
            if (address.getSubtitleOrEmpty().length()>0&&CliSrv.selectedLocalidad==-1){

                s=address.getTitleOrEmpty()+" ("+address.getSubtitleOrEmpty()+")";
            }
            nameTextView.setText(s);
        }
        return rowView;
    }



}
