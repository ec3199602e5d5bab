package com.melnovio.common.report;

import java.util.HashMap;
import java.util.Map;

/**
 * One report: the store it goes to and its fields. start() fills the common params, build() hands the
 * builder to TikReport, which sends it.
 */
public abstract class ReportBuilder {
  protected Map<String, String> map = new HashMap<>();
  protected boolean isStart;
  protected String store;

  public abstract TikReport build();
}
