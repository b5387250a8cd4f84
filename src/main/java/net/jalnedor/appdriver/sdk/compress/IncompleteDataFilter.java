/*
 * Accepts only file names that end in "incomplete_data", because matches requires the whole name
 * to fit the pattern.
 */
package net.jalnedor.appdriver.sdk.compress;

import java.io.File;
import java.io.FilenameFilter;

public final class IncompleteDataFilter implements FilenameFilter {

  public boolean accept(File dir, String filename) {
    boolean flag = false;
    
    /* only "incomplete_data" */
    if (filename.matches(".*incomplete_data")) {
      flag = true;
    }
    
    return flag;
  }
}
