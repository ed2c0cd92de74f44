/*
 * Models a cleaning schedule as an ordered list of ScheduleAtom entries and renders it as Korean
 * summary text. Atoms come either from stored comma-separated strings, through the two-string
 * constructor, or from a master record's type name and frequency text, through initFromMaster.
 * initFromMaster splits the text on "/" and turns each word into an atom with parseTokenNumber and
 * getScheduleAtomFromWord. ScheduleType supplies each kind's id, default CalendarUnit and
 * WeekdayConstraint, and formats an atom's frequencies in getDescription. toString prints the
 * first atom in long form and the rest in short form.
 */
package com.galdafen.android.hansoop.schedule;

import android.util.Log;

import java.util.ArrayList;

public class Schedule {
    /**
     * Unit of a frequency. getId is the number written into stored atom strings and read back
     * through getCalendarUnit, and the name is the label placed in descriptions. toString returns
     * that name, so string concatenation writes the label: MONTHLY followed by 2 gives "월2".
     */
    public enum CalendarUnit {
        NONE (0, ""),
        DAILY (1, "일"),
        WEEKLY (2, "주"),
        MONTHLY (3, "월"),
        QUARTERLY (4, "분기"),
        YEARLY (5,"년");

        private final int mId;
        private final String mName;

        CalendarUnit(int id, String name) {
            mId = id;
            mName = name;
        }

        @Override
        public String toString() {
            return getName();
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return  mName;
        }

        /**
         * Scans all constants in turn. An id with no match gives NONE rather than null, so a
         * stored unit id that no longer exists still yields a usable unit.
         */
        public static CalendarUnit getCalendarUnit(int id) {
            CalendarUnit calendarUnit = NONE;
            for (CalendarUnit value : CalendarUnit.values()) {
                if (value.getId() == id) {
                    calendarUnit = value;
                    break;
                }
            }
            return calendarUnit;
        }
    }

    /**
     * Kind of cleaning job, with its stored id, its display name, the default CalendarUnit used
     * when parsed text names no unit, and a WeekdayConstraint. The ids are not contiguous and are
     * what ScheduleAtom writes to and reads from stored strings, so changing one re-maps existing
     * data. Each constant supplies its own getDescription format.
     */
    public enum ScheduleType {
        NOTHING(0, "스케줄종류: 선택안함", CalendarUnit.NONE, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                return "";
            }
        },
        /**
         * The short form is "일" plus ofreq when number is at most 1, and empty otherwise. The long
         * form is the name alone unless ofreq or number exceeds 1: ofreq 2, number 1 gives "일일청소,
         * 일2", and ofreq 3, number 2 gives "일일청소, 3회/2일".
         */
        DAILY(4, "일일청소", CalendarUnit.DAILY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = "";
                if (shortForm) {
                    if (number <= 1) {
                        result = "일" + ofreq;
                    }
                } else {
                    result = this.getName();
                    if (ofreq > 1 || number > 1) {
                        result = result + ", ";
                        if (number <= 1) {
                            result = result + "일" + ofreq;
                        } else {
                            result = result + ofreq + "회/" + number + "일";
                        }
                    }
                }
                return result;
            }
        },
        /**
         * Follows the same rules as DAILY, except that the short form is prefixed "일외", so ofreq
         * 2, number 1 gives "일외2". The long form still writes "일" plus ofreq after the name.
         */
        DAILY_OUTSOURCING(3, "일일외주", CalendarUnit.DAILY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = "";
                if (shortForm) {
                    if (number <= 1) {
                        result = "일" + "외" + ofreq;
                    }
                } else {
                    result = this.getName();
                    if (ofreq > 1 || number > 1) {
                        result = result + ", ";
                        if (number <= 1) {
                            result = result + "일" + ofreq;
                        } else {
                            result = result + ofreq + "회/" + number + "일";
                        }
                    }
                }
                return result;
            }
        },
        /**
         * Ignores shortForm. When number is at most 1 it appends the unit label and then ofreq;
         * otherwise it appends "ofreq회/number" and then the label. MONTHLY, ofreq 2, number 1
         * gives "간이청소, 월2", and ofreq 1, number 3 gives "간이청소, 1회/3월".
         */
        IRREGULAR(1, "간이청소", CalendarUnit.NONE, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu + ofreq;
                } else {
                    result = result + ofreq + "회/" + number + cu;
                }
                return result;
            }
        },
        /**
         * Only a short form with a MONTHLY unit drops the name and the detail, so ofreq 2 gives
         * "대2". Every other case prints the name followed by the same detail rule as IRREGULAR,
         * such as "대청소, 월1".
         */
        GRAND(2, "대청소", CalendarUnit.MONTHLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = "";
                boolean detail = true;
                if (shortForm) {
                    if (cu == CalendarUnit.MONTHLY) {
                        result = "대" + ofreq;
                        detail = false;
                    } else {
                        result = this.getName();
                    }
                } else {
                    result = this.getName();
                }
                if (detail) {
                    result = result + ", ";
                    if (number <= 1) {
                        result = result + cu + ofreq;
                    } else {
                        result = result + ofreq + "회/" + number + cu;
                    }
                }
                return result;
            }
        },
        WEEKLY(5, "주간청소", CalendarUnit.WEEKLY, WeekdayConstraint.WEEKDAY) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                // An intrinsic frequency from 1 to 4 prints as is. Any other value prints "주5",
                // including the default 0 of an atom that never had it set. So ifreq 3 gives
                // "주간청소, 주3", and ifreq 0 gives "주간청소, 주5".
                if (ifreq >= 1 && ifreq <=4) {
                    result = result + "주" + ifreq;
                } else {
                    result = result + "주" + "5";
                }
                return result;
            }
        },
        WEEKEND(6, "주말청소", CalendarUnit.WEEKLY, WeekdayConstraint.WEEKEND) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                String extra = "";
                // Only ifreq 1 prints "주1"; every other value, 0 included, prints "주2".
                if(ifreq == 1) {
                    extra = "1";
                } else {
                    extra = "2";
                }
                result = result + "주" + extra;
                return result;
            }
        },
        /**
         * Ignores shortForm and, unlike IRREGULAR, appends "회" in the single-period case. MONTHLY,
         * ofreq 2, number 1 gives "특별청소, 월2회", while ofreq 1, number 3 gives "특별청소, 1회/3월".
         */
        SPECIAL(7, "특별청소", CalendarUnit.NONE, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu.getName() + ofreq + "회";
                } else {
                    result = result + ofreq + "회/" + number + cu.getName();
                }
                return result;
            }
        },
        /**
         * Uses the same format as SPECIAL, as does ETC below.
         */
        DISINFECT(36, "소독", CalendarUnit.MONTHLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu.getName() + ofreq + "회";
                } else {
                    result = result + ofreq + "회/" + number + cu.getName();
                }
                return result;
            }
        },
        /**
         * This constant and the four after it use IRREGULAR's format, with shortForm ignored: the
         * unit label then ofreq, or "ofreq회/number" then the label.
         */
        PANEL(42, "간판청소" , CalendarUnit.QUARTERLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu + ofreq;
                } else {
                    result = result + ofreq + "회/" + number + cu;
                }
                return result;
            }
        },
        EVENT_DISINFECT(43, "행사방역", CalendarUnit.QUARTERLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu + ofreq;
                } else {
                    result = result + ofreq + "회/" + number + cu;
                }
                return result;
            }
        },
        AIR_CONDITIONER(50, "냉난방기", CalendarUnit.QUARTERLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu + ofreq;
                } else {
                    result = result + ofreq + "회/" + number + cu;
                }
                return result;
            }
        },
        CAR_CLEANING(44, "세차", CalendarUnit.QUARTERLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu + ofreq;
                } else {
                    result = result + ofreq + "회/" + number + cu;
                }
                return result;
            }
        },
        THURSDAY_IN(53, "(목)입점", CalendarUnit.QUARTERLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu + ofreq;
                } else {
                    result = result + ofreq + "회/" + number + cu;
                }
                return result;
            }
        },
        ETC(37, "기타", CalendarUnit.MONTHLY, WeekdayConstraint.NONE) {
            @Override
            public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm) {
                String result = this.getName();
                result = result + ", ";
                if (number <= 1) {
                    result = result + cu.getName() + ofreq + "회";
                } else {
                    result = result + ofreq + "회/" + number + cu.getName();
                }
                return result;
            }
        };


        private final int mId;
        private final String mName;
        private final CalendarUnit mCalendarUnit;
        private final WeekdayConstraint mWeekdayConstraint;

        ScheduleType(int id, String name, CalendarUnit cu, WeekdayConstraint wc) {
            mId = id;
            mName = name;
            mCalendarUnit = cu;
            mWeekdayConstraint = wc;
        }

        @Override
        public String toString() {
            return getName();
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return  mName;
        }

        public CalendarUnit getCalendarUnit() {
            return mCalendarUnit;
        }

        public WeekdayConstraint getWeekdayConstraint() {
            return mWeekdayConstraint;
        }

        abstract public String getDescription(Schedule.CalendarUnit cu, int ifreq, int ofreq, int number, boolean shortForm);

        /**
         * Scans the constants in turn and returns null for an unknown id, unlike
         * CalendarUnit.getCalendarUnit. ScheduleAtom stores that null as its type.
         */
        public static ScheduleType getScheduleType(int id) {
            ScheduleType result = null;
            for (ScheduleType value : ScheduleType.values()) {
                if (value.getId() == id) {
                    result = value;
                    break;
                }
            }
            return result;
        }

        /**
         * Matches the display name without regard to case. An unmatched or null name falls back to
         * ETC, so the result is never null.
         */
        public static ScheduleType getScheduleTypeFromName(String name) {
            ScheduleType result = ETC;
            for (ScheduleType type : values()) {
                if (type.getName().equalsIgnoreCase(name)) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        /**
         * Builds display titles: an optional leading label, then every constant's name in
         * declaration order, NOTHING included. With includeNothing set, title i therefore matches
         * values()[i - 1].
         */
        public static String[] getTitleList(boolean includeNothing) {
            ArrayList<String> list = new ArrayList<>();
            if (includeNothing) {
                list.add("스케줄 종류 선택 안함");
            }
            for (ScheduleType type : values()) {
                list.add(type.getName());
            }
            return list.toArray(new String[list.size()]);
        }

        /**
         * Returns the constants in declaration order, skipping the one with id 0 unless
         * includeNothing is true.
         */
        public static ScheduleType[] getList(boolean includeNothing) {
            ArrayList<ScheduleType> list = new ArrayList<>();
            for (ScheduleType type : values()) {
                if (!includeNothing && type.getId() == 0) {
                    continue;
                }
                list.add(type);
            }
            return list.toArray(new ScheduleType[list.size()]);
        }
    }

    public enum WeekdayConstraint {
        NONE,
        WEEKDAY,
        WEEKEND
    }

    /**
     * Ordered atoms. The first is printed in long form by toString, and getSafeAtom reads them by
     * position.
     */
    private ArrayList<ScheduleAtom> mFrequencyAtoms;

    public Schedule() {
        mFrequencyAtoms = new ArrayList<>();
    }

    /**
     * Rebuilds a schedule from stored atom strings. The clean atom is added exactly as
     * getFromDbString returns it, null included, while the special atom is added only when its
     * string is non-empty and parses.
     */
    public Schedule(String clean, String special) {
        mFrequencyAtoms = new ArrayList<>();
        ScheduleAtom scheduleAtom = ScheduleAtom.getFromDbString(clean);
        addScheduleAtom(scheduleAtom);
        if (special != null && !special.isEmpty()) {
            scheduleAtom = ScheduleAtom.getFromDbString(special);
            if (scheduleAtom != null) {
                addScheduleAtom(scheduleAtom);
            }
        }
    }

    /**
     * Splits a word at its first run of digits into the text before the run and the digits,
     * dropping anything after the run. "월2" gives ["월", "2"], and "주12회" gives ["주", "12"].
     */
    private static ArrayList<String> parseTokenNumber(String word) {
        int indexOfFirstDigit = -1;
        int indexOfLastDigit = -1;
        ArrayList<String> list = new ArrayList<>();
        for(int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isDigit(c)) {
                indexOfFirstDigit = i;
                indexOfLastDigit = word.length();
                for(int j = i + 1; j < word.length(); j++) {
                    c = word.charAt(j);
                    if (!Character.isDigit(c)) {
                        indexOfLastDigit = j;
                        break;
                    }
                }
                break;
            }
        }
        // A word with no digit (index -1), or one that starts with a digit (index 0), comes back
        // whole as one element, such as "격월" or "2월". Callers treat it as a word with no number.
        if (indexOfFirstDigit > 0) {
            list.add(word.substring(0, indexOfFirstDigit));
            list.add(word.substring(indexOfFirstDigit , indexOfLastDigit));
        } else {
            list.add(word);
        }
        return list;
    }

    /**
     * Parses one frequency word for a given type into an atom. A prefix followed by a number
     * chooses the unit and the frequency; a bare word uses "격월" or the type's defaults. Every
     * branch constructs an atom, so the result is never null.
     */
    private static ScheduleAtom getScheduleAtomFromWord(Schedule.ScheduleType type, String original) {
        original = original.trim();
        ScheduleAtom result = null;
        ArrayList<String> words = parseTokenNumber(original);
        String firstToken = words.get(0);
        // For DISINFECT and ETC, a "대" prefix is read as "월", so "대2" keeps their own type with a
        // monthly inner frequency of 2 instead of becoming a GRAND atom. Only the token is
        // rewritten, so a bare "대" still takes the type's defaults.
        switch(type) {
            case DISINFECT:
            case ETC:
                if (firstToken.startsWith("대")) {
                    firstToken = "월";
                }
                break;
        }

        if (words.size() == 2) {
            String lastToken = words.get(1);
            int number = 0;
            // The token holds only digits, so parsing fails only on values beyond int range. In
            // that case number stays 0 and the exception is logged.
            try {
                number = Integer.parseInt(lastToken);
                number = Math.max(number, 0);
            } catch (Exception e) {
                Log.i("Schedule", e.toString());
            }

            // Prefixes are tested in this order. "간이" and "대" override the passed type. Any other
            // prefix is logged and, like an unknown single word, takes the type's default unit
            // with both frequencies 1.
            if (firstToken.startsWith("간이")) {
                // The constructor takes outer before inner, so each atom here has outer 1 and the
                // parsed number as its inner frequency. "간이2" gives IRREGULAR, MONTHLY, outer 1,
                // inner 2.
                result = new ScheduleAtom(Schedule.ScheduleType.IRREGULAR.getId(),
                        Schedule.CalendarUnit.MONTHLY, 1, number);
            } else if (firstToken.startsWith("대")) {
                result = new ScheduleAtom(Schedule.ScheduleType.GRAND.getId(),
                        Schedule.CalendarUnit.MONTHLY, 1, number);
            } else if (firstToken.startsWith("월")) {
                result = new ScheduleAtom(type.getId(),
                        Schedule.CalendarUnit.MONTHLY, 1, number);
            } else if (firstToken.startsWith("주")) {
                // For WEEKLY and WEEKEND, the number goes into the intrinsic frequency, which
                // their descriptions print, and inner stays 1: WEEKLY with "주3" prints "주간청소, 주3".
                // Other types put the number into inner.
                switch (type) {
                    case WEEKLY:
                        result = new ScheduleAtom(type.getId(),
                                Schedule.CalendarUnit.WEEKLY, 1, 1);
                        result.setIntrinsicFrequency(number);
                        break;
                    case WEEKEND:
                        result = new ScheduleAtom(type.getId(),
                                Schedule.CalendarUnit.WEEKLY, 1, 1);
                        result.setIntrinsicFrequency(number);
                        break;
                    default:
                        result = new ScheduleAtom(type.getId(),
                                Schedule.CalendarUnit.WEEKLY, 1, number);
                        break;
                }
            } else if (firstToken.startsWith("분기")) {
                result = new ScheduleAtom(type.getId(),
                        Schedule.CalendarUnit.QUARTERLY, 1, number);
            } else {
                Log.e("unknown", original);
                result = new ScheduleAtom(type.getId(), type.getCalendarUnit(), 1, 1);
            }
        } else {
            // Handles a word without a trailing number. "격월" gives a MONTHLY unit with outer
            // frequency 2. Anything else gets the type's default unit with both frequencies 1, and
            // each switch branch builds that same atom.
            CalendarUnit cu;
            if (firstToken.startsWith("격월")) {
                cu = Schedule.CalendarUnit.MONTHLY;
                result = new ScheduleAtom(type.getId(), cu, 2, 1);
            } else {
                cu = type.getCalendarUnit();
                switch (type) {
                    case WEEKLY:
                        result = new ScheduleAtom(type.getId(), cu, 1, 1);
                        break;
                    case WEEKEND:
                        result = new ScheduleAtom(type.getId(), cu, 1, 1);
                        break;
                    default:
                        result = new ScheduleAtom(type.getId(), cu, 1, 1);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Builds a schedule from a master record's type name and frequency text. For type "간이청소", the
     * text "월2/대1" yields an IRREGULAR monthly atom with inner 2, then a GRAND atom with inner 1.
     * Only the first two slash-separated parts are parsed, and an unknown type name is treated as
     * ETC.
     */
    public static Schedule initFromMaster(String type, String original, String special) {
        Schedule schedule = new Schedule();
        Schedule.ScheduleType cleaningType = ScheduleType.getScheduleTypeFromName(type);
        if (cleaningType != null) {
            ScheduleAtom atom;
            int slashIndex = original.indexOf('/');
            // A slash at index 0 is not treated as a separator, so the whole text is parsed as one
            // word. split drops trailing empty parts, so "월2/" yields one atom.
            if (slashIndex > 0) {
                String [] tokens = original.split("/");
                if (tokens.length > 0) {
                    atom = getScheduleAtomFromWord(cleaningType, tokens[0].trim());
                    schedule.addScheduleAtom(atom);
                }
                if (tokens.length > 1) {
                    atom = getScheduleAtomFromWord(cleaningType, tokens[1].trim());
                    schedule.addScheduleAtom(atom);
                }
            } else {
                atom = getScheduleAtomFromWord(cleaningType, original);
                // When a single word parses to another type, such as "대1" under "일일청소", the type's
                // own default atom is inserted first. The schedule then holds DAILY followed by
                // GRAND. The slash path does not insert this default atom.
                if (atom.getScheduleType() != cleaningType) {
                    schedule.addScheduleAtom(new ScheduleAtom(cleaningType.getId(), cleaningType.getCalendarUnit(), 1, 1));
                }
                schedule.addScheduleAtom(atom);
            }
        }
        return schedule;
    }

    public void addScheduleAtom(ScheduleAtom atom) {
        mFrequencyAtoms.add(atom);
    }

    /**
     * Returns the live list, so a caller's changes alter this schedule. setFrequencyAtoms likewise
     * keeps the caller's list rather than copying it.
     */
    public ArrayList<ScheduleAtom> getFrequencyAtoms() {
        return mFrequencyAtoms;
    }

    public void setFrequencyAtoms(ArrayList<ScheduleAtom> frequencyAtoms) {
        mFrequencyAtoms = frequencyAtoms;
    }

    /**
     * An index past the end falls back to the last atom, and an empty schedule gives null. A
     * negative index reaches get and throws IndexOutOfBoundsException.
     */
    public ScheduleAtom getSafeAtom(int index) {
        ScheduleAtom atom = null;
        if (index < mFrequencyAtoms.size()) {
            atom = mFrequencyAtoms.get(index);
        } else if (mFrequencyAtoms.size() > 0) {
            atom = mFrequencyAtoms.get(mFrequencyAtoms.size()-1);
        }
        return atom;
    }

    /**
     * Prints the first atom in long form and the rest in short form, joined by " + ". DAILY with
     * inner 1 followed by GRAND MONTHLY with inner 2 gives "일일청소 + 대2". A short form can be empty,
     * as with DAILY when outer is above 1, which leaves a bare " + ".
     */
    @Override
    public String toString() {
        String result = "";
        for (int i = 0; i < mFrequencyAtoms.size(); i++) {
            ScheduleAtom atom = mFrequencyAtoms.get(i);
            if (i == 0) {
                result = result + atom.toString();
            } else {
               result = result + " + ";
               result = result + atom.shortString();
            }
        }
        return result;
    }
}
