package com.caltenor.libqvd.impl.model.symbol;

import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;

import lombok.ToString;

@ToString(callSuper = true)
public class IntSymbol extends AbstractSymbol<Integer> {
	public IntSymbol(Integer numeric) {
		super(numeric);
	}

	@Override
	public Type getType() {
		return Type.INT;
	}

	/**
	 * Integer, numeric, date and timestamp flags are left as they are. Only the text flags can be
	 * cleared, and only when there is no string part.
	 */
	@Override
	public ConsolidatedType updateConsolidatedType(final ConsolidatedType type) {
		// We do not check for numeric existence because a int symbol has always a numeric value.
		// An integer symbol is always an integer.
		if (isStringNull()) type
				.updateNotText()
				.updateNotAscii()
		;
		return type;
	}

}
