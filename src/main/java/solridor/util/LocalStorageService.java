/*
 * Static facade that forwards each call to one shared LocalStorageHelper.
 */
package solridor.util;

import solridor.model.LocalMetaData;

public class LocalStorageService
{

    /**
     * Public and non-final, so any class can read or replace the helper that all three methods
     * delegate to.
     */
    public static LocalStorageHelper localStorageHelper = new LocalStorageHelper();
    
    public static void localStorageInitializer()
    {
        localStorageHelper.initializer();
    }
    
    public static LocalMetaData getLocalMetaData()
    {
        return localStorageHelper.getActualData();
    }
    
    public static void updateLocalMetaData(LocalMetaData hdata)
    {
        localStorageHelper.updateMetaData(hdata);
    }
}
