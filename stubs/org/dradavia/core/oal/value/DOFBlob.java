// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal.value;

import org.dradavia.core.oal.DOFValue;

/**
 * A value of bytes.
 */
public class DOFBlob implements DOFValue
{
   private final byte[] bytes;

   public DOFBlob(byte[] bytes)
   {
      this.bytes = bytes;
   }

   public byte[] get()
   {
      return bytes;
   }
}
