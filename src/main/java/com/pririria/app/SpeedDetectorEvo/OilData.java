/*
 * One myoils row as loaded by Oil: first column, millisecond time, fuel, odometer.
 */
package com.pririria.app.SpeedDetectorEvo;

public class OilData
{
  int no;
  double L;
  long uts;
  double Miles;
}
