package net.jalnedor.appdriver.sdk.compress;

import java.io.File;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimestampComparator implements Comparator {
  
  /**
   * Orders files ascending by the millisecond "timestamp" in their JSON, reading each file by name
   * only. A JSONException makes the pair compare equal.
   */
  private static int compareTimestamp(File file1, File file2) {
    int compare = 0;
    
    try {
      JSONObject jsonDate1 = new JSONObject(AppDriverUtil.readFile(file1.getName()));
      JSONObject jsonDate2 = new JSONObject(AppDriverUtil.readFile(file2.getName()));
      
      if (jsonDate1.getLong("timestamp") > jsonDate2.getLong("timestamp")) {
        compare = 1;
      }
      else if (jsonDate1.getLong("timestamp") < jsonDate2.getLong("timestamp")) {
        compare = -1;
      }
    }
    catch(JSONException e) {
      compare = 0;
    }
    
    return compare;
  }
  
  public int compare(Object object1, Object object2) {
    return compareTimestamp((File) object1, (File) object2);
  }
}
