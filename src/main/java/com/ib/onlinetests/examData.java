/*
 * Holds one exam's state: a list of question rows stored as string arrays, the question count, the
 * last selected question index, and a timed window. Either call demoTest, which loads five sample
 * rows, or call setQnData then resetExam. Both paths recount the questions, reset the selection to
 * 0 and start a 15-minute window from the current time.
 */
package com.ib.onlinetests;

import com.ib.utils.dateUtils;

import java.util.ArrayList;
import java.util.Date;

public class examData {

	String TESTID = "";
	String TESTNAME = "";
	String TESTKEY = "";

	String TESTTYPE = "";
	String TESTSET = "";
	String SUBJECT = "0";

	/**
	 * Only demoTest and resetExam update this, so after setQnData it keeps the old count until
	 * resetExam runs.
	 */
	int noOfQuestions = 0;
	int lastQnSelected = 0;


	/**
	 * Minutes; demoTest and resetExam both force it back to 15.
	 */
	int testDuration= 15;

	Date testStartTime;
	Date testEndTime;

	final String testDateFormat = "dd/MM/yyyy HH:mm:ss";

	ArrayList<String[]> mquestion_al = new ArrayList<String[]>();

	public examData(String testID)
	{
		TESTID = testID;
	}
	
	public void demoTest()
	{
		mquestion_al  = new ArrayList<String[]>();
		String[] question = new String[] {"1","Question 1?", "Option 1","Option 2","Option 3","Option 4","a","4","1",""};
		mquestion_al.add(question);
		question = new String[] {"2","Question 2?", "Option 1","Option 2","Option 3","Option 4","c","4","1",""};
		mquestion_al.add(question);
		question = new String[] {"3","Question 3?", "Option 1","Option 2","Option 3","Option 4","b","4","1",""};
		mquestion_al.add(question);
		question = new String[] {"4","Question 4?", "Option 1","Option 2","Option 3","Option 4","a","4","1",""};
		mquestion_al.add(question);
		question = new String[] {"5","Question 5?", "Option 1","Option 2","Option 3","Option 4","d","4","1",""};
		mquestion_al.add(question);

	
		noOfQuestions = mquestion_al.size();
		
		testDuration = 15;
		testStartTime = new Date();
		testEndTime = dateUtils.addMinutes(testStartTime, testDuration);
		lastQnSelected = 0;
	}
	public void setQnData(ArrayList<String[]> questionData)
	{
		// Keeps the caller's list object itself, so later changes to that list show up here.
		mquestion_al =  questionData;
	}

	public void resetExam()
	{
	
		noOfQuestions = mquestion_al.size();
		testDuration = 15;

		testStartTime = new Date();
		testEndTime = dateUtils.addMinutes(testStartTime, testDuration);

		lastQnSelected = 0;
	}


	public String getTESTID() {
		return TESTID;
	}


	// Returns null when the question cannot be fetched
	public String[] getQuestionAtIndex(int qnNo) {
		// The index is zero-based: on the five-row demo list, index 5 or -1 throws inside get, the
		// exception is swallowed, and null is returned.
		String[] qn = null;
		try {
		     qn = mquestion_al.get(qnNo);
		} catch(Exception e) {}
		return qn;
	}
	

	public int getLastSelectedQn() {
		return lastQnSelected;
	}

	public void setLastSelectedQn(int lastSelectedQn) {
		this.lastQnSelected = lastSelectedQn;
	}


	public int getNoOfQuestions() {
		return noOfQuestions;
	}


	public int getTestDuration() {
		return testDuration;
	}


}
