/*
 * A selection field whose options are the territory type names from TerritoryRepository. The
 * stored value is a numeric type id: getDisplayValue turns it back into a name, and
 * lookupTerritoryName passes a string through getTypeId and returns the result as text.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.model.FormField;

import java.util.List;

public class TerritoryTypeField extends SelectionField {

	public TerritoryTypeField(Context context, FormHost host, FormField callback) {
		super(context, host, callback);
	}

	@Override
	protected List<String> getOptions() {
		TerritoryRepository territoryTypeRepository = TerritoryRepository.getInstance(host.getApplicationContext());
		return territoryTypeRepository.getTypeNames();

	}


	@Override
	public String getDisplayValue() {
		if (field.isReady()) {
			TerritoryRepository territoryTypeRepository = TerritoryRepository.getInstance(host.getApplicationContext());
			String displayValue = null;
			// A null value or the text "null" shows "No territory types"; a non-numeric value
			// throws NumberFormatException from parseLong.
			if (field.getValue() != null && !field.getValue().equalsIgnoreCase("null")) {
				displayValue = territoryTypeRepository.getTypeName(Long.parseLong(field.getValue()));
			} else {
				displayValue = "No territory types";
			}
			return displayValue;

		} else {
			// Nothing is shown until the field reports it is ready.
			return null;
		}
	}


	@Override
	protected String lookupTerritoryName(String id) {
		// Null or empty input returns null without a repository lookup.
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		TerritoryRepository territoryTypeRepository = TerritoryRepository.getInstance(host.getApplicationContext());
		return "" + territoryTypeRepository.getTypeId(id);
	}

}
