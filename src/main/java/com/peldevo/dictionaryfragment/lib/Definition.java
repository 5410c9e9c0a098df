/*
 * A Parcelable list of sense strings. addDefinition appends in order, and getDefinitions hands out
 * the live list, so a caller's changes to it change this object. Parceling writes the list with
 * writeStringList, and the private Parcel constructor reads it back with createStringArrayList,
 * keeping the order. The write and the read must stay paired.
 */
package com.peldevo.dictionaryfragment.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbered senses of a {@link Term}, in the order the glossary gave them.
 */
public class Definition implements Parcelable{
        private List<String> definitions;

        public Definition(){
                definitions = new ArrayList<>();
        }

        public void addDefinition(String definition){
                definitions.add(definition);
        }

        public List<String> getDefinitions(){
                return definitions;
        }

        @Override
        public int describeContents(){
                // No file descriptors are written into the parcel, so there are no special
                // contents to report.
                return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags){
                dest.writeStringList(definitions);
        }

        public static final Parcelable.Creator<Definition> CREATOR = new Parcelable.Creator<Definition>(){
                public Definition createFromParcel(Parcel source){
                        return new Definition(source);
                }

                public Definition[] newArray(int size){
                        return new Definition[size];
                }
        };

        private Definition(Parcel in){
                definitions = in.createStringArrayList();
        }

        @Override
        public String toString(){
                return "Definition{" +
                        "definitions=" + definitions+'}';
        }
}
