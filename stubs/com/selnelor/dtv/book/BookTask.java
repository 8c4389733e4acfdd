package com.selnelor.dtv.book;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the DTV middleware's book task: a reminder or a recording at a start time.
 */
public class BookTask {
    public enum Type {
        PLAY, RECORD
    }

    final int mId;
    private final Calendar mStart;
    private final int mDuration;
    private final Type mType;

    public BookTask(int id, Calendar start, int duration, Type type) {
        mId = id;
        mStart = (Calendar) start.clone();
        mDuration = duration;
        mType = type;
    }

    public Date getStartDate() {
        return mStart.getTime();
    }

    public Calendar getStartDateCalendar() {
        return (Calendar) mStart.clone();
    }

    public int getDuration() {
        return mDuration;
    }

    public Type getType() {
        return mType;
    }
}
