// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

/**
 * A value of a property, as a provider answers a get with.
 */
public interface DOFValue
{
}
