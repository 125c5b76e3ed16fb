/*
 * Declares looking up a name string by its integer index.
 */
package com.renvetro.kmc.dap.builders;

public interface IGetName {
	public String getName(int index);
}
