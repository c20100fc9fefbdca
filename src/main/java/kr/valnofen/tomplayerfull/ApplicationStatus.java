package kr.valnofen.tomplayerfull;

/**
 * Eager singleton: the only instance is created at class load and is reached through
 * getInstance().
 */
public class ApplicationStatus {
	private static final String CLASS_TAG					= "ApplicationStatus";				// 클래스 TAG
	
	private static ApplicationStatus m_oApplicationStatus	= new ApplicationStatus();			// 클래스 static 객체 생성

	// 생성자 private 
	private ApplicationStatus() {}

	/*
	 * 클래스 참조용 static 객체 리턴
	 * 
	 * @return ApplicationStatus	static으로 생성된 현재 클래스의 객체 리턴.
	 */
	public static ApplicationStatus getInstance() {
		return m_oApplicationStatus;
	}
}
