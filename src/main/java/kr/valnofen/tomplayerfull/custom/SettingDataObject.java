/*
 * Holds a setting row's title and summary, both fixed in the constructor and read through getters
 * only.
 */
package kr.valnofen.tomplayerfull.custom;

public class SettingDataObject {
	private String m_strTitle;
	private String m_strSummary;

	public SettingDataObject(String title, String summary) {
		m_strTitle = title;
		m_strSummary = summary;
	}

	public String getTitle() { return m_strTitle; }
	public String getSummary() { return m_strSummary; }
}
