/*
 * Answers a date question by selecting a year, month and day on three table views that share one
 * CustomCalendar. Each table's listener writes its part into the calendar, refreshes the day table
 * when month or year changes and prints the result in the date label. The selected time survives
 * recreation through the saved-state bundle. saveAnswerIfCorrect copies the calendar's date into
 * the question.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.View.TableOfDays;
import com.IxbeVex.SimpleForms.View.TableOfMonth;
import com.IxbeVex.SimpleForms.View.TableOfYears;
import com.IxbeVex.SimpleForms.model.DateQuest;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class InterviewAnswerDate extends InterviewBaseFragment implements
TableOfDays.OnDayChangeListener, TableOfMonth.OnMonthChangeListener,
TableOfYears.OnYearChangedListener {

	/**
	 * Moment the fragment was created; the Today button returns to this value rather than to the
	 * time of the click.
	 */
	private Long timeInOurUniverse;
	private TableOfYears tableOfYears;
	private TableOfMonth tableOfMonth;
	private TableOfDays tableOfDays;
	private TextView textView;
	private DateQuest dateQuest;
	private CustomCalendar currentCalendar;
	private final String SELECTED_DATE = "SELECTED_DATE";

	/**
	 * Override class Calendar for easy change year, month, day
	 */
	public class CustomCalendar extends GregorianCalendar {

		/**
		 * Per-instance month lengths; February's entry is rewritten for the relevant year before
		 * every clamp.
		 */
		private final int[] DAY_IN_MONTH =
			{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		public int getYear() {
			return get(Calendar.YEAR);
		}

		public int getMonth() {
			return get(Calendar.MONTH);
		}

		public int getDate() {
			return get(Calendar.DATE);
		}

		public void setYear(int year) {
			if (isLeapYear(year))
				DAY_IN_MONTH[1] = 29;
			else
				DAY_IN_MONTH[1] = 28;
			// The day is clamped before the year is set so that 29 Feb 2024 becomes 28 Feb 2023.
			// Without this, the lenient calendar would turn 29 Feb 2023 into 1 Mar.
			if (getMonth() == 1)
				fixCurrentDate(1);
			set(Calendar.YEAR, year);
		}

		public void setMonth(int month) {
			DAY_IN_MONTH[1] = isLeapYear(getYear()) ? 29 : 28;
			// For example, with 31 Jan 2023, setMonth(1) first sets the day to 28 and then the
			// month, giving 28 Feb. Without the clamp, the result would roll over into March.
			fixCurrentDate(month);
			set(Calendar.MONTH, month);
		}

		// clamps the day so it fits into the given month
		private void fixCurrentDate(int month) {
			if (getDate() > DAY_IN_MONTH[month]) {
				setDate(DAY_IN_MONTH[month]);
			}
		}

		public void setDate(int date) {
			set(Calendar.DATE, date);
		}

	}

	/**
	 * Do something with selected day
	 */
	@Override
	public void onDayChange(int day) {
		currentCalendar.setDate(day);
		showCurrentDate();
	}

	@Override
	public void onMonthChange(int month) {
		currentCalendar.setMonth(month);
		// The day table is reset because the month can clamp the day and change how many days are
		// shown.
		tableOfDays.setCurrentDate(currentCalendar.getTime());
		showCurrentDate();
	}

	@Override
	public void onYearChanged(int year) {
		currentCalendar.setYear(year);
		tableOfDays.setCurrentDate(currentCalendar.getTime());
		showCurrentDate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeInOurUniverse = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime().getTime();
		currentCalendar = new CustomCalendar();
		currentCalendar.setTimeInMillis(timeInOurUniverse);
		if (savedInstanceState != null) {
			QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
			Long t = savedInstanceState.getLong(SELECTED_DATE);
			currentCalendar.setTimeInMillis(t);
		} else if (dateQuest != null && dateQuest.isAnswered()) {
			// A stored answer is used only when there is no saved state and setQuestionItem ran
			// before onCreate.
			currentCalendar.setTime(dateQuest.getAnswer());
		}
	}

	@Override
	public View onCreateViewWithCustomTheme(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.answer_date, null);
		view.findViewById(R.id.btnToday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toDayClick();
			}
		});

		textView = (TextView) view.findViewById(R.id.lblDate);

		tableOfDays = (TableOfDays) view.findViewById(R.id.pnlDays);
		tableOfDays.setOnDayChangeListener(this);

		tableOfMonth = (TableOfMonth) view.findViewById(R.id.pnlMonth);
		tableOfMonth.setOnMonthChangeListener(this);

		tableOfYears = (TableOfYears) view.findViewById(R.id.pnlYears);
		tableOfYears.setOnYearChangedListener(this);

		// The label and all three tables start from the calendar as restored in onCreate.
		showCurrentDate();
		tableOfDays.setCurrentDate(currentCalendar.getTime());
		tableOfMonth.setCurrentMonth(currentCalendar.getMonth());
		tableOfYears.setCurrentDate(currentCalendar.getYear());
		return view;
	}

	private void toDayClick() {
		// Tables are re-synced from year down to day so each one reflects the restored calendar.
		currentCalendar.setTimeInMillis(timeInOurUniverse);
		tableOfYears.setCurrentDate(currentCalendar.getYear());
		tableOfMonth.setCurrentMonth(currentCalendar.getMonth());
		tableOfDays.setCurrentDate(currentCalendar.getTime());
		showCurrentDate();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(SELECTED_DATE, currentCalendar.getTimeInMillis());
		outState.putInt("QUESTION_INDEX", QuestionIndex);
	}

	@Override
	public void setQuestionItem(IQuestItem question) {
		dateQuest = (DateQuest) question;
	}

	@Override
	public String getQuestionFieldId() {
		return dateQuest.getId();
	}

	@Override
	void updateFragment() {
		QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
	}

	@Override
	boolean saveAnswerIfCorrect(boolean ignoreErrors) {
		if(dateQuest == null) return false;
		// The date is always written without validation, and the question itself decides whether
		// it counts as answered.
		dateQuest.setAnswer(currentCalendar.getTime());
		return dateQuest.isAnswered();
	}

	private void showCurrentDate() {
		textView.setText(DateMethods.printDate(currentCalendar.getTime(), true));
	}

	@Override
	void setRespondentViewMode(boolean isRespondentViewMode) {
		//dateQuest does't need to know about mode;
	}

}
