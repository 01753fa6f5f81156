/*
 * Deletes saved answer folders from three candidate places: an Answers folder under external
 * storage, the absolute path /SimpleForms/Answers/, and an Answers folder in the app's private
 * files directory. Each folder that exists and is writable is emptied and then removed.
 */
package com.IxbeVex.SimpleForms.model;

import android.os.Environment;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.util.ArrayList;

public class AnswerSaverHelper {

    private static String pathToAnswerDirectory;

    public static void removeFormsArchives() {
      final String TAG = "SF_AnswerSaverHelper";
      ArrayList<String> paths = new ArrayList<>();
      paths.add(Environment.getExternalStorageDirectory() + "/SimpleForms/Answers/");
      paths.add("/SimpleForms/Answers/");
      paths.add(App.getInstance().getApplicationContext().getFilesDir() + "/Answers/");

      while (!paths.isEmpty()) {
          File dir = new File(paths.remove(0));
          try {
              if (dir.exists() && dir.canWrite()) {
                  // clean directory
                  for (File file : dir.listFiles()) {
                      // Only direct children are deleted, so a non-empty subfolder stays and the
                      // folder removal after the loop then returns false without an exception.
                      file.delete();
                  }
                  // remove directory
                  dir.delete();
              }
          } catch (Exception e) {
              // Also reached when listFiles returns null, since the loop then throws; the
              // remaining paths are still tried.
              LogManager.e(TAG, "Can't remove answers directory");
          }
      }
  }

}
