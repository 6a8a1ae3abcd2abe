// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * How far an interest reaches: ACTIVATE asks the providers' systems to activate the object.
 */
public enum DOFInterestLevel
{
   ACTIVATE
}
