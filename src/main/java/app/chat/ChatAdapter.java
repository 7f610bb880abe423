/*
 * Shows the chat messages of one pedidoId as list rows, loaded as ClientRecord entries through
 * CliSrv.loadChatMessages. For each row, getView inflates chat_me for the user's own records and
 * chat_others for the rest. The first character of the stored text gives the message type, and the
 * remaining characters are shown. Tapping a row sends the local broadcast "act.chat.metadata" with
 * the type, the raw text and the shown text. reload replaces the list without notifying the view,
 * so a caller runs reload and then refresh to show new messages.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mdku.sis.llamenosapp.R;
import com.fensavel.gael_clientes.CliSrv;
import com.fensavel.gael_clientes.ClientRecord;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ChatAdapter extends BaseAdapter
{
    Context context;
    List<ClientRecord> messages;
    /**
     * Kept so that reload can fetch the same conversation again.
     */
    String pedidoId;

    public ChatAdapter(Context aContext, String aPedidoId) {
        context = aContext;
        pedidoId = aPedidoId;
        messages = CliSrv.loadChatMessages ( context, pedidoId );
    }

    class ViewHolder { // Modelo del mensaje a mostrar
        public TextView head;
        public TextView body;
        public TextView date;
        public ImageView statusIcon;
    }

    /**
     * getCount and getView read the new list on their next call, but nothing redraws until refresh
     * is called.
     */
    public void reload () {
        messages = CliSrv.loadChatMessages ( context, pedidoId );
    }

    /**
     * Only 'T' and 'G' are known types. Any other leading character makes getView show a fixed
     * placeholder instead of the text.
     */
    boolean isUnknownType ( char Tipo ) {
        return Tipo != 'T'
            && Tipo != 'G';
    }

    public void refresh () {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }
    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id can point to a different message after reload.
        return position;
    }

    @Override
    public View getView(final int position, View receivedView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = null;
        ClientRecord cr = messages.get(position);

        char Tipo;
        String text;
        String msg = cr.getText ( );
        // status stays 0 for other people's messages, so the "(No entregado)" date suffix can only
        // appear on the user's own rows.
        long status = 0;

        // A text of at most one character has no room for a type prefix, so it is shown whole as
        // type 'T'. For example, "TBuenos días" gives type 'T' and text "Buenos días", while "x"
        // and "" give type 'T' with the text unchanged.
        if ( msg.length() > 1 ) {
            Tipo = msg.charAt(0);
            text = msg.substring(1);
        } else {
            Tipo = 'T';
            text = msg;
        }

        // recuperamos el status
        if ( cr.isMine() ) {  // chat_me
            // isMine selects the layout for your own messages. A 'G' message there shows a
            // fixed location label instead of its text.
            if ( Tipo == 'G' ) text = "\uD83D\uDCCD Mi ubicación"; // ponemos un aviso generico para un
            //                                                       mensaje con coordenadas
            rowView = vi.inflate (R.layout.chat_me, null);
            holder.body = rowView.findViewById ( R.id.message_body );
            holder.statusIcon = rowView.findViewById ( R.id.img_status );
            holder.date = rowView.findViewById ( R.id.message_date );

            rowView.setTag (holder);
            // getSendStatus is read as the delivery status: 0 hides the icon, 1 is waiting, 2 is
            // delivered, and 255 is an error.
            status = cr.getSendStatus ( );
            if ( status == 0 ) {
                holder.statusIcon.setVisibility ( View.GONE );
            }
            else
            {
                // Any other nonzero status keeps the layout's default image and still makes the
                // icon visible.
                if (status == 1) holder.statusIcon.setImageResource(R.drawable.chatwait);
                if (status == 2) holder.statusIcon.setImageResource(R.drawable.chatok);
                if (status == 255) holder.statusIcon.setImageResource(R.drawable.chaterr);

                holder.statusIcon.setVisibility ( View.VISIBLE );
            }
        } else { // chat_others
            rowView = vi.inflate (R.layout.chat_others, null);
            holder.head = rowView.findViewById ( R.id.message_head );
            holder.body = rowView.findViewById ( R.id.message_body );
            holder.date = rowView.findViewById ( R.id.message_date );

            // generamos el tag para este item
            rowView.setTag(holder);

            // The heading is cleared, so it never shows text in this adapter.
            holder.head.setText("");
            if ( Tipo == 'G' ) text = "\uD83D\uDCCD Ubicación del conductor";
        }

        // The click listener captures these copies. Because a 'G' text was already swapped for a
        // label above, that label is what gets sent as the shown text.
        final char finalTipo = Tipo;

        final String finalText = text;

        // Only the displayed body gets the placeholder. The click broadcast still carries the text
        // with its prefix removed.
        if ( isUnknownType ( Tipo ) )
            holder.body.setText("(Tipo de mensaje desconocido)");
        else
            holder.body.setText(finalText);

        rowView.setOnClickListener(
           new View.OnClickListener ( ) {
            @Override
            public void onClick(View p1) {
                // Receivers get tipo as a one-character string, cad_original as the full stored
                // text including its prefix, and mensaje as the text after any location-label
                // replacement.
                Intent ShowMetaData = new Intent( "act.chat.metadata" );
                Bundle Extra = new Bundle( );

                Extra.putString("tipo", String.valueOf(finalTipo));
                Extra.putString("cad_original", msg);

                Extra.putString("mensaje", finalText);
                ShowMetaData.putExtras( Extra );

                LocalBroadcastManager.getInstance(context).sendBroadcast(ShowMetaData);
            }
        } );

        // The date is cleared first, so a record whose time is 0 shows no date.
        holder.date.setText("");
        long sentDate = cr.getTime();

        // getTime is passed to DateUtils, which takes epoch milliseconds.
        if ( sentDate != 0 ) {
            String shortDate;
            // Messages from today show only the time. Older ones also show the date with an
            // abbreviated month.
            if (DateUtils.isToday(sentDate))
                shortDate = DateUtils.formatDateTime(
                    context,
                    sentDate,
                    DateUtils.FORMAT_SHOW_TIME
                );
            else
                shortDate = DateUtils.formatDateTime(
                    context,
                    sentDate,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                );

            if ( status == 255 ) shortDate += " (No entregado)";
            holder.date.setText(shortDate);
        }
        return rowView;
    }
}
