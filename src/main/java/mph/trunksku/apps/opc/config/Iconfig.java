/*
 * Parses a JSON text and reads settings from it. load() must run first and keeps the parsed
 * object; the string getters then read from it and return an empty string when anything throws,
 * including a call before load().
 */
package mph.trunksku.apps.opc.config;

import org.json.JSONObject;

public class Iconfig {
	private JSONObject obj;
	
	public void load(String data) throws Exception{
		obj = new JSONObject(data);
	}
	
	public String getPayload(){
		String dat = "";
		try{
			dat = obj.getString("Payload");
		}catch(Exception e){}
		return dat;
	}
	
	public String getProxy(){
		String dat = "";
		try{
			boolean useProx = obj.getBoolean("");
			if(useProx){
				dat = obj.getString("");
			}else{
				dat = obj.getString("");
			}
		}catch(Exception e){}
		return dat;
	}
	
	public int getMode(){
		return 1;
	}
}
