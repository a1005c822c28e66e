/*
 * Forwards each callback to the wrapped listener; on success it then stores the current time as
 * lastReferencedTime under the item's name through the owner's d field.
 */
package com.ironsource.sdk.h;

import com.ironsource.sdk.g.e;
import org.json.JSONObject;

public final class b$1
  implements com.ironsource.sdk.k.c
{
  private b tNSMu;
  
  private com.ironsource.sdk.k.c hDPBB;
  
  public b$1(b owner, com.ironsource.sdk.k.c listener)
  {
    this.tNSMu = owner;
    this.hDPBB = listener;
  }
  
  @Override
  public final void a(c item)
  {
    hDPBB.a(item);
    // Any exception while recording is printed and swallowed, after the wrapped listener has
    // already run.
    try
    {
      b$1 self = this;
      // Stores when the item was last referenced
      JSONObject args = new JSONObject()
      {
        {
          put("lastReferencedTime", 
            System.currentTimeMillis());
        }
      };
      tNSMu.d.hDPBB(item.getName(), args);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  @Override
  public final void a(c item, e error)
  {
    hDPBB.a(item, error);
  }
}
