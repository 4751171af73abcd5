/*
 * Orders type ids by the radius of the RadarAlert each id maps to, largest first. Ids whose alerts
 * are equal by equals compare as 0; otherwise equal radii put the first argument first.
 */
package com.solvalix.StrelkaGPS;

import java.util.Comparator;
import java.util.Map;

class DescendingNComparator implements Comparator {
	
	Map<String, RadarAlert> typesByName;

    public DescendingNComparator (Map<String, RadarAlert> typesByName){ 
    	this.typesByName = typesByName;
    }

    public int compareByN(String s1, String s2){
		if (typesByName.get(s1).equals(typesByName.get(s2))) {
			return 0;			
		}
        return typesByName.get(s1).radius >= typesByName.get(s2).radius ? -1 : 1;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareByN((String)obj1, (String)obj2);
    }
}
