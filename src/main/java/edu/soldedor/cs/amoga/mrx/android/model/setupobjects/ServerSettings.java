package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.Utils;

public class ServerSettings {
	private String communicationServer = null;
	private String sioCommunicationServer = null;
	private String resourceServer = null;
	private String mapServer = null;
	private String mapServerCopyright = null;
	private String helpServer = null;
	/**
	 * Boxed, so an unset size stays null instead of 0.
	 */
	private Integer tileSize = null;
	private String mapSourceId = null;

	public String getCommunicationServer() {
		return communicationServer;
	}

	public void setCommunicationServer(String serverUrl) {
		this.communicationServer = serverUrl;
	}

	public String getResourceServer() {
		return resourceServer;
	}

	public void setResourceServer(String resourceUrl) {
		this.resourceServer = resourceUrl;
	}

	public String getMapServer() {
		return mapServer;
	}

	public void setMapServer(String mapUrl) {
		this.mapServer = mapUrl;
	}

	public void setHelpServer(String helpURL) {
		this.helpServer = helpURL;
	}
	
	/**
	 * Removes a trailing "/de/" or "/en/" (3 characters) or "/de" or "/en" (2 characters) and
	 * stores the result back into the field. So "x/help/de/" becomes "x/help/" for this call and
	 * all later ones.
	 */
	public String getHelpServer() {
		if (helpServer == null)
			return null;
		
		// Remove any language information
		if (helpServer != null && (helpServer.endsWith("/en/") || helpServer.endsWith("/de/"))) {
			helpServer = helpServer.substring(0, helpServer.length() - 3);
		}
		else if (helpServer != null && (helpServer.endsWith("/de") || helpServer.endsWith("/en"))) {
			helpServer = helpServer.substring(0, helpServer.length() - 2);
		}
		
		String lang = Utils.getLanguage();
		if (!"de".equals(lang) && !"en".equals(lang)) {
			lang = "-";
		}

		return helpServer;
	}
	
	/**
	 * Only "de" and "en" pass through; any other language, null included, falls back to en, so
	 * "fr" gives "?l=en".
	 */
	public String getLanguageQueryPostfix(){
		String lang = Utils.getLanguage();
		if("de".equals(lang) || "en".equals(lang)){
			//do nothing, this stuff is ok and supported by the server
		}else{
			lang = "en" ; //fallback
		}
		return "?l="+lang;
	}


	public String getMapServerCopyright() {
		return mapServerCopyright;
	}

	public void setMapServerCopyright(String copyright) {
		this.mapServerCopyright = copyright;
	}

	public String getSioCommunicationServer() {
		return sioCommunicationServer;
	}

	public void setSioCommunicationServer(String sioCommunicationServer) {
		this.sioCommunicationServer = sioCommunicationServer;
	}

	public void setTileSize(Integer tileSize) {
		this.tileSize = tileSize;
	}

	public Integer getTileSize() {
		return tileSize;
	}

	public String getMapSourceId() {
		return mapSourceId;
	}

	public void setMapSourceId(String mapSourceId) {
		this.mapSourceId = mapSourceId;
	}
}
