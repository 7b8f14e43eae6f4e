/*
 * A mutable holder for one workout section: its title, note, workout and section numbers, rounds
 * text and rounds selection. getLetter maps the 1-based section number to a capital letter.
 */
package com.taldarel;

public class Section {
	private String title;
	private String note;
	private int workoutNum;
	private int sectionNum;
	private String rounds;
	private int roundsSelect;
    char[] alphabet;

	public Section() {
		super();
		this.title = "";
		this.note = "";
		this.workoutNum = 0;
		this.sectionNum = 0;
		this.rounds = "";
		this.roundsSelect = 0;
        // Each instance builds its own 26-letter table, which getLetter indexes.
        this.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	}

    public String getLetter() {
        int num = getSectionNum() - 1;
        if(num < 0) num = 0; // Section numbers start at 1; clamp the index to 0
        // For example, sectionNum 3 gives index 2 and "C", and 0 or a negative number gives "A". A
        // number above 26 indexes past the table and throws ArrayIndexOutOfBoundsException.
        String letter = Character.toString(alphabet[num]);
        return letter;
    }

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	public int getWorkoutNum() {
		return workoutNum;
	}
	public void setWorkoutNum(int workoutNum) {
		this.workoutNum = workoutNum;
	}

	public int getSectionNum() {
		return sectionNum;
	}
	public void setSectionNum(int sectionNum) {
		this.sectionNum = sectionNum;
	}
	public String getRounds() {
		return rounds;
	}
	public void setRounds(String rounds) {
		this.rounds = rounds;
	}

	public int getRoundsSelect() {
		return roundsSelect;
	}
	public void setRoundsSelect(int roundsSelect) {
		this.roundsSelect = roundsSelect;
	}
}
