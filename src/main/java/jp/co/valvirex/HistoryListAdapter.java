/*
 * Binds call-history rows to list rows and keeps each row's checkbox state in checkList, keyed by
 * position. Each row is a map of strings plus a "check" flag. The constructor seeds checkList from
 * the data. getView reuses row views through a ListViewHolder, fills their texts from the
 * ListView's item at that position and writes checkbox changes back, so checks survive view
 * recycling.
 */
package jp.co.valvirex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryListAdapter extends SimpleAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    // 行ごとのチェック状態
    public Map<Integer, Boolean> checkList = new HashMap<Integer, Boolean>();

    public HistoryListAdapter(Context context, List<? extends Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mContext = context;

        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> item = data.get(i);
            // Copies the item's "check" value, so a list built with every flag false starts fully
            // unchecked.
            checkList.put(i, (Boolean) item.get("check"));
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        Map map;

        // ビュー再利用の有無判定
        if (convertView == null) {
            //viewが存在しない場合
            mLayoutInflater = LayoutInflater.from(mContext);
            convertView = mLayoutInflater.inflate(R.layout.list, parent, false);
            holder = new ListViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.value_name);
            holder.telno = (TextView) convertView.findViewById(R.id.value_telno);
            holder.teldate = (TextView) convertView.findViewById(R.id.value_date);
            holder.kind = (TextView) convertView.findViewById(R.id.value_kind);
            holder.time = (TextView) convertView.findViewById(R.id.value_teltime);
            holder.check = (CheckBox) convertView.findViewById(R.id.checkBox);
            //viewにviewHolderを登録
            convertView.setTag(holder);
        } else {
            //viewが存在する場合
            holder = (ListViewHolder) convertView.getTag();
        }

        // listviewの位置(position)から行データを取得し
        // holderから呼び出している変数に対してsetTextしている
        map = (Map) ((ListView) parent).getItemAtPosition(position);
        holder.name.setText((String) map.get("name"));
        holder.telno.setText((String) map.get("telno"));
        holder.teldate.setText((String) map.get("date"));
        holder.kind.setText((String) map.get("kind"));
        holder.time.setText((String) map.get("time"));
        holder.check.setTag(position);
        // The listener is replaced before setChecked so that a recycled row's old listener, bound
        // to its former position, is not triggered when this row's state is restored; the new
        // listener only rewrites the same value for this position.
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkList.put(position, isChecked);
            }
        });
        holder.check.setChecked(checkList.get(position));

        return convertView;
    }
}
