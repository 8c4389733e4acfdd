package com.selnelor.dtv.book;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DTV middleware's book (reminder and recording) manager: its tasks in a list.
 */
public class BookManager {
    private final ArrayList<BookTask> mTasks = new ArrayList<>();

    public List<BookTask> getAllTasks() {
        return mTasks;
    }

    public BookTask getTaskByID(int id) {
        for (BookTask task : mTasks) {
            if (task.mId == id) {
                return task;
            }
        }
        return null;
    }

    /** The task that starts first, or null when there is none. */
    public BookTask getComingTask() {
        BookTask coming = null;
        for (BookTask task : mTasks) {
            if (coming == null || task.getStartDate().before(coming.getStartDate())) {
                coming = task;
            }
        }
        return coming;
    }
}
