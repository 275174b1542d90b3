package com.telvorio.api.model;

import android.content.Context;

import com.telvorio.api.persist.ApiState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Section extends JSONifiable
{
	public String id;
	public String instructions;
	public String name;
	public String image;
	public String questionFormName;
	public Question[] questions;
	public int maxDuration;
	public boolean forceQuestionResponse;
	public boolean restrictNavigation;
    public boolean isFinalSubmission;
	public long secondsElapsed;
	
	public long startTime = -1;
	
	/**
	 * The index of the furthest question.
	 */
	public int furthestQuestionIndex;
	
	/**
	 * 
	 * @param json - the section json
	 */
	public Section(JSONObject json)
	{
		parseAllKeys(json);
		// If the JSON gives elapsed time but no start, the start is back-dated so the countdown
		// continues. For example, 90 elapsed seconds gives a start 90 000 ms before now.
		if(startTime == -1 && secondsElapsed > 0)
		{
			startTime = System.currentTimeMillis() - secondsElapsed * 1000;
		}
	}
	
	/**
	 * Called when fields are parsed to get the tag for logging.	
	 * @hide
	 */
	@Override
	public String getLogTag()
	{
		return "Section";
	}

	/**
	 * @return If the section has been started.
	 */
	public boolean isStarted()
	{
		return startTime != -1;
	}

	/**
	 * @return If the section has been finished.
	 */
	public boolean isFinished()
	{
		return isFinalSubmission;
	}

	/**
	 * Starts the section up.
	 */
	public void start()
	{
		// Calling start again does not reset the clock.
		if(startTime == -1)
		{

			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Ends the section immediately.
	 */
	public void finish(Context context)
	{
		// The finish is logged before the section is marked as finished.
		ApiState.getInstance().logSectionFinished(context,this);
		isFinalSubmission = true;
	}

	/**
	 * Gets the time remaining in the section.
	 */
	public long getSecondsRemaining()
	{
        // Whole seconds. With 600 allowed, 125.5 s since start gives 475. If startTime is still -1
        // the elapsed span is huge and the result clamps to 0.
        long secondsRemaining = maxDuration - ((System.currentTimeMillis() - startTime) / 1000);
        if (secondsRemaining < 0) {
            secondsRemaining = 0;
        }
		return secondsRemaining;
	}

	/**
	 * Gets the furthest index of questions that was seen.
	 */
	public int getFurthestQuestionIndex()
	{
		return furthestQuestionIndex;
	}
	
	/**
	 * Sets the furthest index of questions that was seen.
	 * @param furthestQuestionIndex
	 */
	public void setFurthestQuestionIndex(int furthestQuestionIndex)
	{
		this.furthestQuestionIndex = furthestQuestionIndex;
	}

	/**
	 * Call this method to do book keeping for how many questions are still unanswered.
	 */
	public void accessQuestion(Question question)
	{
		List<Question> questionList = Arrays.asList(questions);
		// Matching uses equals. The index only moves forward, and questions not in this section
		// change nothing.
		int index = questionList.indexOf(question);
		if (index != -1)
		{
			if (index > furthestQuestionIndex)
			{
				furthestQuestionIndex = index;
			}
		}
    }

    /**
     * @return True if there is a question not uploaded
     */
    public boolean hasCompleteQuestionsNotUploaded()
    {
        boolean questionNotUploaded = false;
        for(Question question : questions)
        {
            if (question.answer!=null && !question.isUploaded)
            {
                questionNotUploaded = true;
                break;
            }
        }
        return questionNotUploaded;
    }

    /**
     * @return If this section contains a question of a certain type
     */
    public boolean containsQuestionType(Question.Type type)
    {
        boolean containsQuestion = false;
        for(Question question : questions)
        {
            if (question.type==type)
            {
                containsQuestion = true;
                break;
            }
        }
        return containsQuestion;
    }

  	/**
  	 * Returns the number of unanswered questions in the section.
  	 */
  	public int getUnansweredQuestionCount()
  	{
  		int questionsAnswered = 0;
  		// Counts only indices below furthestQuestionIndex. With furthest 4 and 3 of questions 0–3
  		// answered, the result is 1. An empty answer counts as unanswered.
  		for(int i=0; i<furthestQuestionIndex;i++)
  		{
  			Question question = questions[i];
  			if(question.answer != null && question.answer.length() > 0)
  			{
  				questionsAnswered++;
  			}
  		}
  		return furthestQuestionIndex-questionsAnswered;
  	}
}
