/*
 * Result codes and the two callbacks through which CastScreenTool reports init outcomes and
 * forwards server messages.
 */
package com.caltetix.vr;

public interface ITaskCallback {
  public int SUCCESS=0;
  public int JSON_EXCEPTION = 20029016;
  public int NETWORK_EXCEPTION = 20029017;
  public int UNKNOW_EXCEPTION= 20029030;
  public int NO_NETTY_SERVER_ERROR= 20039001;

  public void initResult(int ret, String info);
  public void messageCallBack(String info);
}
