/*
 * Renders each row of a ListView from the history-row layout and fills five text fields from the
 * map that the ListView returns for that position. Inflated rows keep a ViewHolder in their tag,
 * so when a row view is recycled the five TextViews are not looked up again.
 */
package jp.co.valvirex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CustomAdapter extends SimpleAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public CustomAdapter(Context context, List<? extends Map<String, ?>> data,
                         int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The context is kept because getView inflates rows from it later; the inflater field is
        // only assigned there.
        mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    
    	ViewHolder holder;
    	
        if (convertView == null) {
            // 一度もインフレートされたことが無い場合、インフレートして holder にキャッシュ
            mLayoutInflater = LayoutInflater.from(mContext);
            // Passing false for attachToRoot lets the ListView attach the row itself, while parent
            // still supplies the layout parameters.
            convertView = mLayoutInflater.inflate(R.layout.historyrow, parent, false);
            holder = new ViewHolder();
            holder.name =  (TextView) convertView.findViewById(R.id.value_name);
            holder.telno = (TextView) convertView.findViewById(R.id.value_telno);
            holder.teldate=(TextView) convertView.findViewById(R.id.value_date);
            holder.kind = (TextView) convertView.findViewById(R.id.value_kind);
            holder.time = (TextView) convertView.findViewById(R.id.value_teltime);
            convertView.setTag(holder);
        } else { 
            // 既にインフレートされたことがある View
            holder = (ViewHolder) convertView.getTag();
        }
        
         // Row data is read through the parent cast to ListView, so this adapter expects to be
         // hosted directly by a ListView. Each row map must use the keys name, telno, date, kind
         // and time.
         Map<String, String> items = (Map<String, String>) ((ListView) parent)
                 .getItemAtPosition(position);

        holder.name.setText(items.get("name"));
        holder.telno.setText(items.get("telno"));
        holder.teldate.setText(items.get("date"));
        holder.kind.setText(items.get("kind"));
        holder.time.setText(items.get("time"));

        return convertView;
    }
}
