/*
 * Refreshes the quotas of one order from the server, using the id in the first argument, and shows
 * a toast from the application context when that does not succeed.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;

public class UpdateQuotasTask extends AsyncTask<String, Boolean, Integer> {

  /**
   * Returns 1 on success and 0 for no argument, a failed update or any exception, so onPostExecute
   * treats all of these the same way.
   */
  @Override
  protected Integer doInBackground(String... strings) {
    if(strings.length < 1)
      return 0;
    String orderId = strings[0];
    try {
      Order order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
      boolean success = TemplateScreen.updateQuotasFromServer(order, order.getQuotasTimestamp(), null);
      return success ? 1 : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  protected void onPostExecute(Integer result) {
    if (result < 1) {
      Context context = App.getInstance().getApplicationContext();
      Toast.makeText(context, App.getResourceString(R.string.shared_quotas_update_failed), Toast.LENGTH_LONG).show();
    }
  }
}
