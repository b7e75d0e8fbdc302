/*
 * Caches one inflated row's child views so getView looks them up only once.
 */
package jp.co.valvirex;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ListViewHolder {
    TextView name;
    TextView telno;
    TextView teldate;
    TextView time;
    TextView kind;
    CheckBox check;
    ImageView img;
}
