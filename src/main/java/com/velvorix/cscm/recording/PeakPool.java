/*
 * A StnPool that also keeps the largest size it has reached, counting only station ranges it did
 * not already include.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;

public class PeakPool extends StnPool {

  private int peak = 0;
  String name;

  public PeakPool(String name, String stns) throws Exception {
    super(null, stns);
    this.name = name;
  }

  @Override
  public void addStnRange(StnRange stns) {
    // Ranges already included are ignored, so adding a duplicate changes neither the pool nor the
    // peak.
    if (!super.includes(stns)) {
      super.addStnRange(stns);
      if (size() > peak) {
        peak = size();
      }
    }
  }

  public int getPeak() {
    return peak;
  }

}
