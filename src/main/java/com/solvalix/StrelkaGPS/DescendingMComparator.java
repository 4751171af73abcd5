/*
 * Orders type ids by the counter of the RadarAlert each id maps to, so a larger counter sorts
 * later. It never returns 0, so no two ids ever count as equal.
 */
package com.solvalix.StrelkaGPS;

import java.util.Comparator;
import java.util.Map;

class DescendingMComparator implements Comparator {
    
    Map<String, RadarAlert> typesByName;

    public DescendingMComparator (Map<String, RadarAlert> typesByName){ 
    	this.typesByName = typesByName;
    }

    public int compareByM(String s1, String s2){
        return typesByName.get(s1).counter >= typesByName.get(s2).counter ? 1 : -1;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareByM((String)obj1, (String)obj2);
    }
}
