package kr.valnofen.tomplayerfull;

public class SystemConfig {
	private static SystemConfig m_oInstance = new SystemConfig();

	public static SystemConfig getInstance() { return m_oInstance; }
	public boolean IsRemoteControl() { return false; }
	public void setRemoteControl(boolean on) {}
	public boolean IsEjectControl() { return false; }
	public void setEjectControl(boolean on) {}
	public boolean IsInjectControl() { return false; }
	public void setInjectControl(boolean on) {}
	public boolean IsScreenLock() { return false; }
	public void setScreenLock(boolean on) {}
	public void setEqualizerOn(boolean on) {}
	public void setEqualizerType(String type) {}
	public void setEqualizerProgress(String progress) {}
}
