/* Stand-in for the maker's common library: gives the rotation views should take. */
package com.pf.common.utility;

public interface RotationProvider {

    float getRotation();
}
