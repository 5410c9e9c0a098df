/*
 * Fetches a word's entries over HTTP and parses the XML reply into Term objects. define checks
 * connectivity, builds the request URL and opens a GET connection; it then hands an XmlPullParser
 * positioned on the root tag to readEntryList, which passes each entry element to readTerm.
 * readTerm sends each child element to a read helper. Every helper is entered on its own
 * START_TAG, concatenates the text it keeps, recurses into the children it knows, passes the rest
 * to skip, and returns standing on its matching END_TAG, so the caller's next call to next()
 * resumes after that element. Any failure is logged and yields null.
 */
package com.peldevo.dictionaryfragment.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MerriamWebsterOnlineGlossary implements Glossary{

        /**
         * Appended directly after the encoded word, so the key is sent as the first query
         * parameter. No separator is added, so dictionaryURL has to end exactly where the word
         * belongs.
         */
        private final String DEVELOPER_KEY_URL = "?key=";

        public static final String ENTRY_LIST = "entry_list";

        /**
         * Element and attribute names of the reply. Every comparison uses String.equals, so
         * matching is exact and case-sensitive, and require is always given a null namespace.
         */
        public static final String ENTRY = "entry";
        public static final String HW = "hw";
        public static final String AHW = "ahw";
        private static final String IT = "it";
        public static final String PR = "pr";
        private static final String UN = "un";
        private static final String VI = "vi";
        public static final String FL = "fl";
        public static final String DEF = "def";
        public static final String DT = "dt";
        private static final String SX = "sx";
        private static final String SXN = "sxn";
        private static final String SN = "sn";
        public static final String SOUND = "sound";
        private static final String ID = "id";
        /**
         * Used only to reach the connectivity service; it must be non-null before define is
         * called.
         */
        private Context context;
        private String dictionaryURL;
        private String developerKey = null;

        private MerriamWebsterOnlineGlossary() {
        }

        /**
         * Constructs a glossary instance
         *
         * @param context the app context
         * @param dictionaryURL the transactional server URL for running queries.
         * @param developerKey the secret key for the use of the application within the context of the web service.
         */
        private MerriamWebsterOnlineGlossary(Context context, String dictionaryURL, String developerKey){
                this.context = context;
                this.dictionaryURL = dictionaryURL;
                this.developerKey = developerKey;
        }

        /**
         * Package-private, so code outside this package obtains instances through
         * GlossaryFactory.newGlossary.
         */
        static Glossary newInstance(Context context, String dictionaryURL, String developerKey) {
                return new MerriamWebsterOnlineGlossary(context, dictionaryURL, developerKey);
        }

        /**
         * Returns null when there is no active network, when the URL is malformed, or when any IO
         * or XML error occurs. Otherwise it returns the list from readEntryList, which is empty
         * rather than null when the reply holds no entry elements. A null word throws
         * NullPointerException from toLowerCase. The call blocks on the network, so on Android it
         * must run off the main thread, as DownloadDefinitionTask does.
         */
        @Override
        public List<Term> define(String wordToDefine) {
                List<Term> results = null;
                if (isConnected()) {
                        URL url;
                        // The word is lowercased and then encoded by Uri.encode. For "Ice Cream"
                        // the URL is dictionaryURL followed by "ice%20cream?key=" and the
                        // developer key. A null developerKey becomes the text "null".
                        final String dictionaryURLPlusWord = dictionaryURL + Uri.encode(wordToDefine.toLowerCase()) + DEVELOPER_KEY_URL + developerKey;

                        try {
                                url = new URL(dictionaryURLPlusWord);
                                HttpURLConnection urlConnection = null;
                                try {
                                        urlConnection = (HttpURLConnection) url.openConnection();

                                        urlConnection.setDoInput(true);
                                        urlConnection.setRequestMethod("GET");

                                        // getInputStream performs the request; a connection
                                        // failure or an error status throws IOException here,
                                        // which is caught below so define returns null.
                                        final InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                        XmlPullParser parser = factory.newPullParser();
                                        // A null encoding lets the parser detect the encoding from
                                        // the stream itself, such as from the XML declaration.
                                        parser.setInput(in, null);

                                        // nextTag moves past the prolog and whitespace to the root
                                        // START_TAG. readEntryList then requires that tag to be
                                        // entry_list and throws XmlPullParserException for any
                                        // other root.
                                        parser.nextTag();
                                        results = readEntryList(parser);

                                }catch(IOException ie){
                                        // Errors are only printed. Because results is assigned
                                        // only after readEntryList returns, a failure part way
                                        // through the reply still makes define return null rather
                                        // than partial entries.
                                        ie.printStackTrace();
                                }catch(XmlPullParserException e){
                                        e.printStackTrace();
                                }finally{
                                        // Runs on success and failure alike, so the connection is
                                        // released whenever it was opened.
                                        if(urlConnection!=null) {
                                                urlConnection.disconnect();
                                        }
                                }
                        }catch(MalformedURLException me){
                                // Only new URL throws this, for example when dictionaryURL has no
                                // protocol.
                                Log.e(this.getClass().getCanonicalName(), me.toString());
                        }
                }
                return results;
        }

        /**
         * Counts a network that is still connecting as connected, so define may attempt a request
         * that then fails with IOException. With no active network at all it returns false.
         */
        private boolean isConnected() {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork!=null&&activeNetwork.isConnectedOrConnecting();
        }

        /**
         * Called on the entry_list START_TAG. The loop ends on the first END_TAG it sees, which is
         * </entry_list>, because readTerm or skip fully consumes every child before next() is
         * called again. Text and whitespace events are ignored and only entry children become
         * Terms, with document order and duplicates kept.
         */
        private List readEntryList(XmlPullParser parser) throws XmlPullParserException, IOException {
                List entries = new ArrayList();

                parser.require(XmlPullParser.START_TAG, null, ENTRY_LIST);
                while(parser.next()!=XmlPullParser.END_TAG) {
                        if (parser.getEventType()!=XmlPullParser.START_TAG) {
                                continue;
                        }
                        String name = parser.getName();
                        if (name.equals(ENTRY)) {
                                entries.add(readTerm(parser));
                        }else {
                                skip(parser);
                        }
                }
                return entries;
        }

        private Term readTerm(XmlPullParser parser) throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, ENTRY);
                // Read before the loop because attributes are only available while the parser
                // stands on the entry START_TAG.
                final String entryID = getEntryID(parser);
                // A child that is absent leaves its field null, and a child that appears twice
                // overwrites the earlier value, so the last one wins. alternateSpelling is always
                // passed as null.
                List<String> pronunciation      = null;
                String       headWord           = null;
                String       alternateHeadword  = null;
                String       partOfSpeech       = null;
                Definition   definition         = null;

                while(parser.next()!=XmlPullParser.END_TAG) {
                        if (parser.getEventType()!=XmlPullParser.START_TAG) {
                                continue;
                        }
                        final String name = parser.getName();

                        if(name.equals(PR)){
                                // The text is split on commas with any surrounding whitespace, so
                                // "a, b ,c" becomes [a, b, c]; whitespace at the very start or end
                                // is kept. Arrays.asList gives a fixed-size list.
                                pronunciation = Arrays.asList(readPronunciation(parser).split("\\s*,\\s*"));
                        }else if(name.equals(HW)){
                                headWord = readHeadWord(parser);
                        }else if(name.equals(AHW)){
                                alternateHeadword = readAlternateHeadWord(parser);
                        }else if(name.equals(FL)){
                                partOfSpeech = readPartOfSpeech(parser);
                        }else if(name.equals(DEF)){
                                definition = readDefinition(parser);
                        }else{
                                skip(parser);
                        }
                }
                return new Term(entryID, headWord, alternateHeadword, definition, pronunciation, null, partOfSpeech);
        }

        /**
         * Returns null when there is no id attribute, and the last value when the name repeats. It
         * must be called on a START_TAG; on any other event getAttributeCount returns -1 and the
         * loop does not run.
         */
        private String getEntryID(XmlPullParser parser){
                String entryID = null;
                final int attributeCount = parser.getAttributeCount();

                for (int j = 0; j<attributeCount; j++) {
                        final String attributeName = parser.getAttributeName(j);
                        if (attributeName.equals(ID)) {
                                entryID = parser.getAttributeValue(j);
                        }
                }
                return entryID;
        }

        /**
         * Same loop as the other single-element readers. It stops on any END_TAG or on an event
         * named pr, keeps only the text directly inside the element and skips nested elements, so
         * <pr>a<x>b</x>c</pr> yields "ac". A nested pr START_TAG also stops the loop, and the
         * require after it then throws XmlPullParserException.
         */
        private String readPronunciation(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, PR);
                String pronunciation = "";
                while (true) {
                        final int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || PR.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                pronunciation = pronunciation + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                // Confirms the parser stands on </pr>, so the caller's loop resumes after this
                // element.
                parser.require(XmlPullParser.END_TAG, null, PR);
                return pronunciation;
        }

        /**
         * Only dt children add text to the Definition, one string each, in document order; other
         * children are consumed without adding text. The loop stops on the first END_TAG, which is
         * </def>, because each child is consumed up to its own end tag. A def with no dt child
         * yields an empty Definition, not null.
         */
        private Definition readDefinition(XmlPullParser parser) throws IOException, XmlPullParserException {
                final Definition definition = new Definition();

                parser.require(XmlPullParser.START_TAG, null, DEF);
                String def = "";
                while (true) {
                        final int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                def = def + parser.getText();
                        }else{
                                final String name = parser.getName();
                                if(name.equals(DT)){
                                        definition.addDefinition(readDT(parser));
                                }else if(name.equals(SN)){
                                        readSN(parser);
                                }else{
                                        skip(parser);
                                }
                        }
                }

                parser.require(XmlPullParser.END_TAG, null, DEF);
                return definition;
        }

        /**
         * Returns the text directly inside sn, skipping nested elements, and leaves the parser on
         * </sn>.
         */
        private String readSN(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, SN);

                String sn = "";
                while (true) {
                        int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || SN.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                sn = sn + parser.getText();
                        }else{
                                skip(parser);
                        }
                }

                parser.require(XmlPullParser.END_TAG, null, SN);

                return sn;
        }

        /**
         * Builds one definition string from the text directly inside dt plus the flattened text of
         * vi, sx and un children, in document order; any other child is skipped. For <dt>:a
         * <sx>b</sx> c</dt> the result is ":a b c". The loop stops at the first END_TAG, which is
         * </dt>.
         */
        private String readDT(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.getName();

                String dt = "";
                parser.require(XmlPullParser.START_TAG, null, DT);

                while(true) {
                        final int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG ) {
                                break;
                        }
                        if(eventType == XmlPullParser.START_TAG) {
                                if(VI.equals(parser.getName())) {
                                        dt = dt + readVI(parser);
                                }else if(SX.equals(parser.getName())) {
                                        dt = dt + readSX(parser);
                                }else if(UN.equals(parser.getName())) {
                                        dt = dt + readUN(parser);
                                }else {
                                        skip(parser);
                                }
                        }else if(eventType == XmlPullParser.TEXT){
                                dt = dt + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                parser.require(XmlPullParser.END_TAG, null, DT);

                return dt;
        }
        /**
         * Keeps only the text directly inside sx. An sxn child is consumed through readSXN without
         * adding to the result, so <sx>word<sxn>1</sxn></sx> yields "word".
         */
        private String readSX(XmlPullParser parser) throws IOException, XmlPullParserException {

                parser.getName();

                parser.require(XmlPullParser.START_TAG, null, SX);
                String sx = "";
                while (true) {
                        int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || SX.equals(parser.getName()) ) {

                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                sx = sx + parser.getText();
                        }else if(SXN.equals(parser.getName())) {
                                readSXN(parser);
                        } else{
                                skip(parser);
                        }
                }

                parser.require(XmlPullParser.END_TAG, null, SX);
                return sx;
        }
        /**
         * Returns the text directly inside sxn, skipping nested elements, and leaves the parser on
         * </sxn>.
         */
        private String readSXN(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, SXN);

                String sxn = "";
                while (true) {
                        int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || SXN.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                sxn = sxn + parser.getText();
                        }else{
                                skip(parser);
                        }
                }

                parser.require(XmlPullParser.END_TAG, null, SXN);
                return sxn;
        }

        /**
         * Concatenates the text directly inside vi with the text of its it children, in order, and
         * skips other children, so <vi>a <it>b</it> c</vi> yields "a b c". Both readDT and readUN
         * call it.
         */
        private String readVI(XmlPullParser parser) throws IOException, XmlPullParserException {
                String vi = "";
                parser.require(XmlPullParser.START_TAG, null, VI);
                while (true) {
                        int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || VI.equals(parser.getName()) ) {
                                break;
                        }
                        if(eventType == XmlPullParser.START_TAG) {
                                if(IT.equals(parser.getName())) {
                                        vi = vi + readIT(parser);
                                }else {
                                        skip(parser);
                                }
                        }else if(eventType == XmlPullParser.TEXT){
                                vi = vi + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                parser.require(XmlPullParser.END_TAG, null, VI);

                return vi;
        }

        /**
         * Returns the text directly inside it; nested elements are skipped, so their text is lost.
         */
        private String readIT(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, IT);

                String it = "";
                while (true) {
                        int eventType = parser.next();

                        if(eventType == XmlPullParser.END_TAG || IT.equals(parser.getName())) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT) {
                                it = it + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                parser.require(XmlPullParser.END_TAG, null, IT);

                return it;
        }

        /**
         * Concatenates the text directly inside un with the text of vi children read through
         * readVI; other nested elements are skipped. It ends on </un> in the same way as
         * readPronunciation.
         */
        private String readUN(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, UN);

                String un = "";
                while (true) {
                        int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || UN.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT){
                                un = un + parser.getText();
                        }else if(VI.equals(parser.getName())) {
                                un = un + readVI(parser);
                        }else{
                                skip(parser);
                        }
                }

                parser.require(XmlPullParser.END_TAG, null, UN);

                return un;
        }

        /**
         * Returns only the text directly inside hw; text inside nested elements is dropped because
         * those elements go to skip.
         */
        private String readHeadWord(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, HW);
                String headword = "";
                while (true) {
                        final int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || HW.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                headword = headword + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                parser.require(XmlPullParser.END_TAG, null, HW);

                return headword;
        }

        /**
         * Same as readHeadWord, for the ahw element.
         */
        private String readAlternateHeadWord(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, AHW);
                String alternateHeadword = "";
                while (true) {
                        int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || AHW.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                alternateHeadword = alternateHeadword + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                parser.require(XmlPullParser.END_TAG, null, AHW);

                return alternateHeadword;
        }

        /**
         * Same as readHeadWord, for the fl element; the result becomes the Term's partOfSpeech.
         */
        private String readPartOfSpeech(XmlPullParser parser) throws IOException, XmlPullParserException {
                parser.require(XmlPullParser.START_TAG, null, FL);
                String partOfSpeech = "";
                while (true) {
                        final int eventType = parser.next();
                        if(eventType == XmlPullParser.END_TAG || FL.equals(parser.getName()) ) {
                                break;
                        }

                        if(eventType == XmlPullParser.TEXT ){
                                partOfSpeech = partOfSpeech + parser.getText();
                        }else{
                                skip(parser);
                        }
                }
                parser.require(XmlPullParser.END_TAG, null, FL);

                return partOfSpeech;
        }

        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
                String result = "";
                if (parser.next() == XmlPullParser.TEXT) {
                        result = parser.getText();
                }
                return result;
        }

        // Skips the current element together with all of its nested elements.
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
                // Must start on the element's START_TAG; on any other event it throws
                // IllegalStateException instead of guessing which element to skip.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                        throw new IllegalStateException();
                }
                // depth counts open elements. For <a><b/></a> it goes from 1 to 2 at <b>, back to
                // 1 at </b> and to 0 at </a>. The loop therefore returns with the parser on the
                // matching end tag, and the caller's next() moves past the element.
                int depth = 1;
                while (depth != 0) {
                        switch (parser.next()) {
                        case XmlPullParser.END_TAG:
                                depth--;
                                break;
                        case XmlPullParser.START_TAG:
                                depth++;
                                break;
                        }
                }
        }
}
