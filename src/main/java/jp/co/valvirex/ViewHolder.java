/*
 * Plain holder for one row's five text views and one image view.
 */
package jp.co.valvirex;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView kind;
	TextView name;
	TextView telno;
	ImageView img;
	TextView time;
	TextView teldate;
}
