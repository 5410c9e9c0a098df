/*
 * Holds one dictionary entry as parsed from a reply, with plain getters and setters: its entry id,
 * headword, alternate headword, Definition, pronunciations, alternate spellings and part of
 * speech. It implements Parcelable so a Term can be written to a Parcel and rebuilt. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order.
 */
package com.peldevo.dictionaryfragment.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Term implements Parcelable{
        private String       entry;
        private String       headword;
        private String       alternateHeadword;
        private Definition   definition;
        private List<String> pronunciation;
        private List<String> alternateSpelling;
        private String       partOfSpeech;

        /**
         * Stores every argument by reference without copying, so later changes to a passed list
         * show through this Term. Any argument may be null.
         */
        public Term(String entry, String headword, String alternateHeadword, Definition definition, List<String> pronunciation, List<String> alternateSpelling, String partOfSpeech){
                super();
                this.entry = entry;
                this.headword = headword;
                this.alternateHeadword = alternateHeadword;
                this.definition = definition;
                this.pronunciation = pronunciation;
                this.alternateSpelling = alternateSpelling;
                this.partOfSpeech = partOfSpeech;
        }

        public String getEntry(){
                return entry;
        }

        public void setEntry(String entry){
                this.entry = entry;
        }

        public Definition getDefinition(){
                return definition;
        }

        public void setDefinition(Definition definition){
                this.definition = definition;
        }

        public List<String> getPronunciation(){
                return pronunciation;
        }

        public void setPronunciation(List<String> pronunciation){
                this.pronunciation = pronunciation;
        }

        public List<String> getAlternateSpelling(){
                return alternateSpelling;
        }

        public void setAlternateSpelling(List<String> alternateSpelling){
                this.alternateSpelling = alternateSpelling;
        }

        public String getPartOfSpeech(){
                return partOfSpeech;
        }

        public void setPartOfSpeech(String partOfSpeech){
                this.partOfSpeech = partOfSpeech;
        }

        public String getHeadword(){
                return headword;
        }

        public void setHeadword(String headword){
                this.headword = headword;
        }

        public String getAlternateHeadword(){
                return alternateHeadword;
        }

        public void setAlternateHeadword(String alternateHeadword) {
                this.alternateHeadword = alternateHeadword;
        }

        /**
         * Returns 0 because a Term holds no file descriptors.
         */
        @Override
        public int describeContents(){
                return 0;
        }

        /**
         * Writes the fields in the exact order Term(Parcel) reads them: three strings, the
         * Definition, the two lists, then partOfSpeech. Any field added, removed or moved must
         * change in both places, or every later field is read wrongly.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags){
                dest.writeString(entry);
                dest.writeString(headword);
                dest.writeString(alternateHeadword);
                // Definition travels as a nested Parcelable and is rebuilt through its own
                // creator.
                dest.writeParcelable(definition, 0);
                dest.writeList(pronunciation);
                dest.writeList(alternateSpelling);
                dest.writeString(partOfSpeech);
        }

        /**
         * Parcel looks up this public static field named CREATOR to rebuild Terms; newArray
         * supplies typed arrays when Terms are unparceled as an array.
         */
        public static final Parcelable.Creator<Term> CREATOR = new Parcelable.Creator<Term>(){
                public Term createFromParcel(Parcel source){
                        return new Term(source);
                }

                public Term[] newArray(int size){
                        return new Term[size];
                }
        };

        private Term(Parcel in){
                entry = in.readString();
                headword = in.readString();
                alternateHeadword = in.readString();
                // Definition's class loader is passed so its class can be found while reading.
                definition = in.readParcelable(Definition.class.getClassLoader());
                // After unparceling, both lists are always fresh ArrayList instances. The
                // fixed-size list built by readTerm therefore comes back as a modifiable
                // ArrayList.
                pronunciation = new ArrayList<>();
                in.readList(pronunciation, List.class.getClassLoader());
                alternateSpelling = new ArrayList<>();
                in.readList(alternateSpelling, List.class.getClassLoader());
                partOfSpeech = in.readString();
        }

        /**
         * For logging: string fields are quoted, and the Definition and lists print with their own
         * toString.
         */
        @Override
        public String toString(){
                return "Term{" +
                        "entry='" + entry + '\''+
                        ", headword='" + headword+'\''+
                        ", alternateHeadword='"+alternateHeadword+'\''+
                        ", definition=" + definition+
                        ", pronunciation=" + pronunciation+
                        ", alternateSpelling=" + alternateSpelling+
                        ", partOfSpeech='" + partOfSpeech+'\''+'}';
        }
}
