/*
 * Feeds a spinner with language rows from two parallel lists, display names and codes, read at the
 * same position. Count and items come from the names, while each code picks the row's drawable
 * named pic followed by the code; the auto entry shows no image.
 */
package com.ralnerex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {

  Context context;

 List<String> supportedLanguages;
 List<String> supportedLanguageNames;
  private LayoutInflater inflater = null;
  /**
   * items holds display names and items_codes the codes; getView reads both at one position, so
   * they must match in length and order.
   */
  public SpinnerAdapter(Context mainActivity, List<String> items, List<String> items_codes) {
    supportedLanguageNames = items;
    supportedLanguages=items_codes;
    context = mainActivity;
    inflater = (LayoutInflater)context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  public int getCount() {
    return supportedLanguageNames.size();
  }

  public Object getItem(int position) {
    return supportedLanguageNames.get(position);
  }

  public long getItemId(int position) {
    return position;
  }
  /**
   * Returns the codes, not the names that getItem returns.
   */
  public List<String> getItems() {
    return supportedLanguages;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
      View vi = convertView;
      // A recycled row is reused and a new one is inflated only when none is given.
      if (vi == null)
        vi = inflater.inflate(R.layout.spinner_text, null);
       try {
           ImageView langImg= vi.findViewById(R.id.langImg);
           // getIdentifier returns 0 when no drawable such as picfr exists for code fr, and a
           // resource of 0 clears the background.
           langImg.setBackgroundResource(context.getResources().getIdentifier("pic" + supportedLanguages.get(position), "drawable", context.getPackageName()));
           langImg.setVisibility(View.VISIBLE);
           // Visibility is reset on every call because recycled rows may carry GONE from an
           // earlier auto row.
           if (supportedLanguages.get(position).compareToIgnoreCase("auto") == 0) {
               langImg.setVisibility(View.GONE);
           }
           TextView langTxt= vi.findViewById(R.id.langText);
           langTxt.setText(supportedLanguageNames.get(position));

       } catch (Exception e) {
       }
      return vi;
  }
}
