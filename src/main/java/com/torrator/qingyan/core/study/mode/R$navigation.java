package com.torrator.qingyan.core.study.mode;

/**
 * Navigation graph resource ID, distinct from R$id.nav_graph.
 */
public final class R$navigation {
  public static int nav_graph = 2131755008;
  private R$navigation() {}
}
