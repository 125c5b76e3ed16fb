package com.renvetro.kmc.dap.builders;

/**
 * Declares looking up a name's integer id by its index position.
 */
public interface IGetNameId {
	public int getNameId(int index);
}
