// Stand-in for the Windows COM bridge (JACOB) and for Word, which need Windows, a native library
// and Word itself: a plain stand-in for the Windows COM bridge and Word, not a rebuild of Word,
// written from the document engines' calls. "Word.Application" gets a small text model: a document
// is its file's text (UTF-8); Documents.Open loads it and makes it the active document; the
// Selection starts at the beginning; its Find, with MatchWildcards, reads the pattern's \-escaped
// characters literally, * as the shortest run of characters and ? as one character, and Execute
// selects the next match after the selection (forward, stopping at the end); putting Text on the
// Selection replaces the selected text, and Start and End read its offsets; Collapse 0 moves to
// the end of the selection and any other value to its start; Save writes the text back to the
// file, and Close closes the document without saving. The collections the engines walk (story
// ranges, sections, headers and footers, tables, shapes) are there and empty; everything else is a
// property bag (see Dispatch). Any other program id gives a plain property bag.
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActiveXComponent extends Dispatch {

   private boolean m_isWord;
   private Vector m_openDocuments = new Vector(); // the last one is the active document
   private Dispatch m_documents = new Documents();

   public ActiveXComponent(String programId) {
      m_isWord = programId.equalsIgnoreCase("Word.Application");
   }

   public Variant getProperty(String name) {
      if (m_isWord && name.equals("Documents")) {
         return new Variant(m_documents);
      }
      if (m_isWord && name.equals("ActiveDocument")) {
         return new Variant(activeDocument());
      }
      if (m_isWord && name.equals("Selection")) {
         return new Variant(activeDocument().m_selection);
      }
      return super.getProperty(name);
   }

   private Document activeDocument() {
      if (m_openDocuments.isEmpty()) {
         throw new IllegalStateException("This command is not available because no document is open");
      }
      return (Document) m_openDocuments.lastElement();
   }

   private class Documents extends Dispatch {

      public Variant invoke(String name, Object[] args) {
         if (!name.equals("Open")) {
            return super.invoke(name, args);
         }
         Document document = new Document((String) argument(args, 0));
         m_openDocuments.add(document);
         return new Variant(document);
      }
   }

   private class Document extends Dispatch {

      private String m_path;
      private StringBuffer m_text;
      private Selection m_selection = new Selection(this);

      Document(String path) {
         m_path = path;
         try {
            m_text = new StringBuffer(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
         }
         catch (IOException e) {
            throw new IllegalStateException("Word cannot open " + path + ": " + e.getMessage());
         }
      }

      public Variant invoke(String name, Object[] args) {
         if (name.equals("Save")) {
            try {
               Files.write(Paths.get(m_path), m_text.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e) {
               throw new IllegalStateException("Word cannot save " + m_path + ": " + e.getMessage());
            }
         }
         else if (name.equals("Close")) {
            m_openDocuments.remove(this);
         }
         return super.invoke(name, args);
      }
   }

   private static class Selection extends Dispatch {

      private Document m_document;
      private int m_start = 0;
      private int m_end = 0;
      private Find m_find = new Find(this);

      Selection(Document document) {
         m_document = document;
      }

      public Variant getProperty(String name) {
         if (name.equals("Text")) {
            return new Variant(m_document.m_text.substring(m_start, m_end));
         }
         if (name.equals("Start")) {
            return new Variant(Integer.valueOf(m_start));
         }
         if (name.equals("End")) {
            return new Variant(Integer.valueOf(m_end));
         }
         if (name.equals("Find")) {
            return new Variant(m_find);
         }
         return super.getProperty(name);
      }

      public void setProperty(String name, Variant value) {
         if (name.equals("Text")) {
            String text = value.getString();
            m_document.m_text.replace(m_start, m_end, text);
            m_end = m_start + text.length();
         }
         else {
            super.setProperty(name, value);
         }
      }

      public Variant invoke(String name, Object[] args) {
         if (name.equals("Collapse")) {
            if (args.length > 0 && ((Number) argument(args, 0)).intValue() == 0) {
               m_start = m_end;
            }
            else {
               m_end = m_start;
            }
         }
         return super.invoke(name, args);
      }
   }

   private static class Find extends Dispatch {

      private Selection m_selection;

      Find(Selection selection) {
         m_selection = selection;
      }

      public Variant invoke(String name, Object[] args) {
         if (!name.equals("Execute") || args.length > 0) {
            return super.invoke(name, args);
         }
         String text = getProperty("Text").getString();
         Matcher matcher = toPattern(text, getProperty("MatchWildcards").getBoolean()).matcher(m_selection.m_document.m_text);
         if (!matcher.find(m_selection.m_end)) {
            return new Variant(Boolean.FALSE);
         }
         m_selection.m_start = matcher.start();
         m_selection.m_end = matcher.end();
         return new Variant(Boolean.TRUE);
      }

      private static Pattern toPattern(String text, boolean wildcards) {
         if (!wildcards) {
            return Pattern.compile(Pattern.quote(text));
         }
         StringBuffer regex = new StringBuffer();
         for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
               regex.append(Pattern.quote(String.valueOf(text.charAt(++i))));
            }
            else if (c == '*') {
               regex.append(".*?");
            }
            else if (c == '?') {
               regex.append('.');
            }
            else {
               regex.append(Pattern.quote(String.valueOf(c)));
            }
         }
         return Pattern.compile(regex.toString());
      }
   }
}
