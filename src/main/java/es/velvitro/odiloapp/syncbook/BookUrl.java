/*
 * Holds a loan URL and extracts the book's resource id from its query string.
 */
package es.velvitro.odiloapp.syncbook;

import java.net.URLDecoder;

public class BookUrl {

    private String url;

    public BookUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the decoded value of the first resid or contentid parameter, or null if neither is
     * present. For "x?a=1&contentid=42" it returns "42".
     */
    public String getResourceId() throws Exception{
        String result = null;
        String[] parts = url.split("\\?");
        String[] params = parts[1].split("&");

        for(String param: params){
            String[] paramParts = param.split("=");
            String name = URLDecoder.decode(paramParts[0], "UTF-8");

            if("resid".equals(name)){
                result = URLDecoder.decode(paramParts[1], "UTF-8");
                break;
            }

            if("contentid".equals(name)){
                result = URLDecoder.decode(paramParts[1], "UTF-8");
                break;
            }
        }

        return  result;
    }

    public String getUrl(){
        return this.url;
    }
}
