/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHandler (engine not in these sources): only the edit box message.
 */
package org.cocos2dx.lib;

public class Cocos2dxHandler {

	public static class EditBoxMessage {
		public String title;
		public String content;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;

		public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength) {
			this.title = title;
			this.content = content;
			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
		}
	}
}
