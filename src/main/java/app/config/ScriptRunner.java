/*
 * Interprets a small line-based script: RunScript finds a "[section]" header in the loaded bytes,
 * reads lines one at a time through getLine and hands each to CommandRun, which turns "name(args)"
 * into a Vector of a numeric code plus argument strings and dispatches it through run. An if
 * command re-tokenizes its condition into groups of lhs command, comparison, literal and
 * connector. The comparison methods walk these groups, sharing lhs, op, pc, nextpc and the and/or
 * counters with runIf, and leave conditionMet for RunScript to decide whether the next "{ }" block
 * runs. A single instance from getInstance holds the command list and script bytes until clear.
 */
package app.config;

import app.game.level.MapScene;
import app.net.packet.RequestSender;
import app.tokens.NetManager;
import app.tokens.TokenCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs sections of a line-based script held as bytes in script. Command names map to numeric codes
 * by their position in the command list, and run dispatches on that code.
 */
public class ScriptRunner {
   /**
    * Loop counter shared by init, getCode and getLine; each resets it on entry and none reads it
    * after returning, so their calls can interleave.
    */
   private int index;
   /**
    * Command names read by init; a name's slot number is its code in run.
    */
   private String[] list;
   /**
    * The list has listSize slots; slot 0 stays null, so code 0 means an unknown name.
    */
   private int listSize = 16;
   /**
    * Connector of the current group, set to "&&" or "||" by codes 7 and 8; a connector token with
    * any other code leaves the previous value.
    */
   private String op;
   /**
    * Result of the latest if command; RunScript reads it at every "{" and "}", and it survives
    * across RunScript calls until the next if.
    */
   private boolean conditionMet;
   /**
    * Index in varList of the current group's first token while a comparison walks the condition.
    */
   private int pc;
   /**
    * Element 0 is the command code as a string and the rest are its arguments; runIf swaps it for
    * the condition's token list, so commands run inside a condition see those tokens.
    */
   private Vector varList;
   private ConfigTable loader;
   private static ScriptRunner instance = null;
   /**
    * Script bytes; null until loadString, loadBytes or setScriptBytes runs, and RunScript needs
    * one of them to have run first.
    */
   private byte[] script = null;
   /**
    * Offset where the next getLine call begins, copied from nextpos by RunScript.
    */
   private int start;
   /**
    * Read position while copying a line out of getLine's buffer; it equals start at each getLine
    * call.
    */
   private int linePos;
   /**
    * Number of && groups that held during the current if.
    */
   private int andCount;
   /**
    * Left-hand value, set only by codes 11, 12 and 14; any other lhs command leaves the value from
    * before, and it is null until one of them runs.
    */
   private String lhs;
   /**
    * Number of || groups evaluated so far, which is also the next free slot in orresult.
    */
   private int orCount;
   /**
    * One slot per || group, holding the whole && run that ends at that group.
    */
   private boolean[] orresult;
   /**
    * Token index where the next comparison starts, set by each non-final group to pc + 4.
    */
   private int nextpc;
   /**
    * Offset just past the carriage return of the last line read.
    */
   private int nextpos;
   private int condStart;

   /**
    * Counters start at zero and conditionMet false, so a brace block before the first if is
    * skipped.
    */
   private ScriptRunner() {
      this.conditionMet = false;
      this.orCount = 0;
      this.andCount = 0;
      this.pc = 0;
   }

   /**
    * Evaluates the group at condStart: it runs the group's lhs command and connector, then
    * compares lhs with the literal as text, so "10" and "010" differ. The last group sets
    * conditionMet; earlier groups record the && or || result and leave nextpc at the next group.
    */
   private void runIfEqual() {
      // A group is tokens pc to pc + 3; the last group has no connector, so pc + 3 >= size marks
      // it, e.g. size 7 puts the last group at pc 4.
      int size = this.varList.size();
      this.pc = this.condStart;

      while(this.pc < size) {
         // Only the lhs command runs for the last group, as there is no connector to run.
         if (this.pc + 3 >= size) {
            if (this.pc < size) {
               this.run((String)this.varList.elementAt(this.pc));
            }
         } else {
            // The lhs command and the connector run before the test, so lhs and op are fresh.
            this.run((String)this.varList.elementAt(this.pc));
            this.run((String)this.varList.elementAt(this.pc + 3));
         }

         if (this.lhs.equals(this.varList.elementAt(this.pc + 2).toString())) {
            if (this.pc + 3 >= size) {
               this.conditionMet = true;
               return;
            }

            // A held && group counts in andCount; runIf compares the count before and after the
            // call to learn that this group held.
            if (this.op.equals("&&")) {
               ++this.andCount;
               this.nextpc = this.pc + 4;
               return;
            }

            // The group records its own result here; runIf then folds the preceding && run into
            // the same slot.
            if (this.op.equals("||")) {
               this.orresult[this.orCount] = true;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         } else {
            if (this.pc + 3 >= size) {
               this.conditionMet = false;
               return;
            }

            // A failed && group only moves nextpc, and the unchanged andCount tells runIf that the
            // run failed.
            if (this.op.equals("&&")) {
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = false;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         }

         // Reached only when the connector is neither && nor ||; the same call then tests the next
         // group.
         this.pc += 4;
      }

   }

   /**
    * Same walk as runIfEqual, but compares as integers. Both lhs and the literal must parse, so a
    * lhs of "none" from code 12 throws NumberFormatException.
    */
   private void runIfGreater() {
      int size = this.varList.size();
      this.pc = this.condStart;

      while(this.pc < size) {
         if (this.pc + 3 >= size) {
            if (this.pc < size) {
               this.run((String)this.varList.elementAt(this.pc));
            }
         } else {
            this.run((String)this.varList.elementAt(this.pc));
            this.run((String)this.varList.elementAt(this.pc + 3));
         }

         // Example with lhs "10" from code 14: literal "9" holds, literal "10" does not.
         if (Integer.parseInt(this.lhs) > Integer.parseInt(this.varList.elementAt(this.pc + 2).toString())) {
            if (this.pc + 3 >= size) {
               this.conditionMet = true;
               return;
            }

            if (this.op.equals("&&")) {
               ++this.andCount;
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = true;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         } else {
            if (this.pc + 3 >= size) {
               this.conditionMet = false;
               return;
            }

            if (this.op.equals("&&")) {
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = false;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         }

         this.pc += 4;
      }

   }

   /**
    * As runIfGreater with >=, so lhs "10" against literal "10" holds.
    */
   private void runIfGreaterEqual() {
      int size = this.varList.size();
      this.pc = this.condStart;

      while(this.pc < size) {
         if (this.pc + 3 >= size) {
            if (this.pc < size) {
               this.run((String)this.varList.elementAt(this.pc));
            }
         } else {
            this.run((String)this.varList.elementAt(this.pc));
            this.run((String)this.varList.elementAt(this.pc + 3));
         }

         if (Integer.parseInt(this.lhs) >= Integer.parseInt(this.varList.elementAt(this.pc + 2).toString())) {
            if (this.pc + 3 >= size) {
               this.conditionMet = true;
               return;
            }

            if (this.op.equals("&&")) {
               ++this.andCount;
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = true;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         } else {
            if (this.pc + 3 >= size) {
               this.conditionMet = false;
               return;
            }

            if (this.op.equals("&&")) {
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = false;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         }

         this.pc += 4;
      }

   }

   /**
    * As runIfGreater with <; both sides must parse as int.
    */
   private void runIfLess() {
      int size = this.varList.size();
      this.pc = this.condStart;

      while(this.pc < size) {
         if (this.pc + 3 >= size) {
            if (this.pc < size) {
               this.run((String)this.varList.elementAt(this.pc));
            }
         } else {
            this.run((String)this.varList.elementAt(this.pc));
            this.run((String)this.varList.elementAt(this.pc + 3));
         }

         if (Integer.parseInt(this.lhs) < Integer.parseInt(this.varList.elementAt(this.pc + 2).toString())) {
            if (this.pc + 3 >= size) {
               this.conditionMet = true;
               return;
            }

            if (this.op.equals("&&")) {
               ++this.andCount;
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = true;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         } else {
            if (this.pc + 3 >= size) {
               this.conditionMet = false;
               return;
            }

            if (this.op.equals("&&")) {
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = false;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         }

         this.pc += 4;
      }

   }

   /**
    * As runIfGreater with <=, so lhs "10" against literal "10" holds.
    */
   private void runIfLessEqual() {
      int size = this.varList.size();
      this.pc = this.condStart;

      while(this.pc < size) {
         if (this.pc + 3 >= size) {
            if (this.pc < size) {
               this.run((String)this.varList.elementAt(this.pc));
            }
         } else {
            this.run((String)this.varList.elementAt(this.pc));
            this.run((String)this.varList.elementAt(this.pc + 3));
         }

         if (Integer.parseInt(this.lhs) <= Integer.parseInt(this.varList.elementAt(this.pc + 2).toString())) {
            if (this.pc + 3 >= size) {
               this.conditionMet = true;
               return;
            }

            if (this.op.equals("&&")) {
               ++this.andCount;
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = true;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         } else {
            if (this.pc + 3 >= size) {
               this.conditionMet = false;
               return;
            }

            if (this.op.equals("&&")) {
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = false;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         }

         this.pc += 4;
      }

   }

   /**
    * As runIfEqual, with the text test negated.
    */
   private void runIfNotEqual() {
      int size = this.varList.size();
      this.pc = this.condStart;

      while(this.pc < size) {
         if (this.pc + 3 >= size) {
            if (this.pc < size) {
               this.run((String)this.varList.elementAt(this.pc));
            }
         } else {
            this.run((String)this.varList.elementAt(this.pc));
            this.run((String)this.varList.elementAt(this.pc + 3));
         }

         // Example: lhs "none" from code 12 against literal "none" fails here and holds in
         // runIfEqual.
         if (!this.lhs.equals(this.varList.elementAt(this.pc + 2).toString())) {
            if (this.pc + 3 >= size) {
               this.conditionMet = true;
               return;
            }

            if (this.op.equals("&&")) {
               ++this.andCount;
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = true;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         } else {
            if (this.pc + 3 >= size) {
               this.conditionMet = false;
               return;
            }

            if (this.op.equals("&&")) {
               this.nextpc = this.pc + 4;
               return;
            }

            if (this.op.equals("||")) {
               this.orresult[this.orCount] = false;
               ++this.orCount;
               this.nextpc = this.pc + 4;
               return;
            }
         }

         this.pc += 4;
      }

   }

   /**
    * Handles code 9 by splitting its one argument into tokens, mapping all but the literals to
    * codes and running each comparison in turn. Example: "A c 1 && B c 2 || C c 3" gives 11 tokens
    * with comparisons at 1, 5 and 9, and conditionMet ends true if the first two groups hold or
    * the third does.
    */
   private void runIf() {
      // The condition is the if line's first argument; a comma inside it would already have split
      // it in CommandRun.
      String condition = (String)this.varList.elementAt(1);
      this.varList = null;
      this.varList = new Vector();
      // Reset so results from an earlier if do not leak into this one.
      this.conditionMet = false;
      this.andCount = 0;
      this.orCount = 0;
      int tokenCount = 0;
      int rhsCount = 0;
      int space;

      // Tokens split at each space, so two spaces in a row give an empty token, code "0", and
      // shift every later position.
      while((space = condition.indexOf(32)) != -1) {
         // the third token of every group of four is a literal right-hand side
         if (tokenCount == 2 + 4 * rhsCount) {
            this.varList.addElement(condition.substring(0, space));
            condition = condition.substring(space + 1);
            ++rhsCount;
         } else {
            this.varList.addElement(this.getCode(condition.substring(0, space)));
            condition = condition.substring(space + 1);
            // The last token has no space after it and is kept raw; in a well-formed condition it
            // is the final literal.
            if (condition.indexOf(32) == -1) {
               this.varList.addElement(condition);
            }
         }

         ++tokenCount;
      }

      int size = this.varList.size();
      // Enough slots for every || group, e.g. 7 tokens (2 groups) give (7 + 1) / 4 = 2.
      this.orresult = new boolean[(size + 1) / 4];
      this.condStart = 0;
      this.nextpc = 0;

      // Comparisons sit at 1, 5, 9, ...; each one starts at the group where the previous one
      // stopped. && binds before ||: term holds the && run so far, and a group before || stores
      // its whole run in orresult.
      boolean term = true;
      for(int pos = 1; pos < size; pos += 4) {
         if (pos < size) {
            // Each comparison starts where the previous one left nextpc: 0, then 4, 8 and so on.
            this.condStart = this.nextpc;
            int andBefore = this.andCount;
            int orBefore = this.orCount;
            this.run((String)this.varList.elementAt(pos));
            if (this.orCount > orBefore) {
               this.orresult[this.orCount - 1] = term && this.orresult[this.orCount - 1];
               term = true;
            } else if (pos + 2 < size) {
               // pos + 2 < size holds for every group but the last, whose result goes to
               // conditionMet instead.
               term = term && this.andCount > andBefore;
            }
         }
      }

      // The last group ends the last run; the condition holds when any run holds.
      this.conditionMet = term && this.conditionMet;
      // Example: for "A || B", orresult[0] holds A, so conditionMet is true when A held even if B
      // failed.
      for(int trueCount = 0; trueCount < this.orCount; ++trueCount) {
         if (this.orresult[trueCount]) {
            this.conditionMet = true;
         }
      }

   }

   /**
    * Drops the singleton; the next getInstance builds a new one and rereads the command list, and
    * a script must be loaded again.
    */
   public static void clear() {
      if (instance != null) {
         instance.script = null;
         instance.list = null;
         instance = null;
      }

   }

   /**
    * Scans from the top of script for the line "[section]" and runs the lines after it. The only
    * normal exit is a "return" line in that section.
    */
   public void RunScript(String section) {
      // Every call scans from byte 0, so each finds its header anew.
      this.nextpos = 0;
      this.linePos = 0;
      // Blocks do not nest: the first "}" ends skipping.
      int skipping = 0;
      boolean inSection = false;

      while(true) {
         this.start = this.nextpos;
         // trim also drops the line feed that CRLF endings leave at the start of each line. The
         // end of the script ends the run.
         String line = this.getLine();
         if (line == null) {
            return;
         }
         line = line.trim();
         // inSection never clears, so lines under a later header also run until a return line.
         if (inSection) {
            if (line.equals("return")) {
               return;
            }

            // When the last if held, braces are dropped and the block runs as plain lines.
            if (this.conditionMet) {
               if (line.equals("{") || line.equals("}")) {
                  continue;
               }
            } else {
               if (line.equals("{")) {
                  skipping = 1;
                  continue;
               }

               if (line.equals("}")) {
                  skipping = 0;
                  continue;
               }
            }

            // Lines outside any brace pair run whatever conditionMet holds.
            if (skipping == 0) {
               this.CommandRun(line);
            }
         }

         // Matching is exact after trim, e.g. section "start" needs the line "[start]".
         if (line.equals("[" + section + "]")) {
            inSection = true;
         }
      }
   }

   /**
    * Code 12 sets lhs to "none", which text comparisons can test.
    */
   private void loaddata() {
      this.lhs = "none";
   }

   // returns the position of the command in the command list as a string, "0" if unknown
   private String getCode(String name) {
      // Linear search; with duplicate names the lowest slot wins, and slot 0 is null so it never
      // matches.
      int found = 0;

      for(this.index = 0; this.index < this.list.length; ++this.index) {
         if (name.equals(this.list[this.index])) {
            found = this.index;
            break;
         }
      }

      // Example: a name in slot 9 gives "9", which run dispatches to runIf.
      return String.valueOf(found);
   }

   /**
    * Creates the instance on first use and fills the command list from the cmdlist section; the
    * script itself is not loaded here.
    */
   public static ScriptRunner getInstance() {
      if (instance == null) {
         instance = new ScriptRunner();
         instance.init("/res/script/cmdscript.txt", "cmdlist");
      }

      return instance;
   }

   /**
    * Code 13 with three arguments, map, x and y, passed on as text.
    */
   public void loadmap(String map, String x, String y) {
      // Before load stage 2 the request is only flagged as pending, and map, x and y are not kept.
      if (MapScene.getInstance().game.mapLoadStage != 2) {
         MapScene.getInstance().game.loadPending = true;
      } else {
         System.out.println("loadMap code: " + map + " x: " + x + " y: " + y);
         // Marks the map not ready and stops the role before sending the enter-map event.
         MapScene.getInstance().game.mapReady = false;
         MapScene.getInstance().role.stopMovement();
         RequestSender.getInstance().requestCleanup();
         NetManager.getInstance().send(TokenCodes.EVENT_ENTER_MAP, map, x, y, null, null, null);
      }
   }

   /**
    * Parses name(a, b, ...) into [code, a, b, ...] and runs it. A line without "(" leaves varList
    * empty and runs nothing. Arguments split at every comma, with no quoting.
    */
   private void CommandRun(String command) {
      // A fresh list per line, so arguments of the previous command do not carry over.
      this.varList = new Vector();
      int end;
      if ((end = command.indexOf(40)) != -1) {
         // The name is the trimmed text before the first "("; unknown names give code "0", which
         // run ignores.
         this.varList.addElement(this.getCode(command.substring(0, end).trim()));
      }

      int open;
      if ((open = command.indexOf(40)) != -1) {
         end = command.indexOf(41);
         // Without ")" only the code is kept, so the command runs with no arguments.
         if (end != -1) {
            if (command.indexOf(44) != -1) {
               command = command.substring(open + 1);

               // Example: "f(3, 10, 20)" gives [code, "3", "10", "20"], and "f()" gives [code,
               // ""].
               while((end = command.indexOf(44)) != -1) {
                  this.varList.addElement(command.substring(0, end).trim());
                  command = command.substring(end + 1);
               }

               // The last argument ends at the first ")" after the last comma.
               this.varList.addElement(command.substring(0, command.indexOf(")")).trim());
            } else {
               this.varList.addElement(command.substring(open + 1, end).trim());
            }
         }
      }

      // Extra arguments are ignored; too few make elementAt throw ArrayIndexOutOfBoundsException
      // in codes 10 and 13.
      if (!this.varList.isEmpty()) {
         this.run((String)this.varList.elementAt(0));
      }
   }

   /**
    * Reads names for keys "1" to "15" into slots 1 to 15; slot 15 has no case in run.
    */
   private void init(String file, String section) {
      this.loader = new ConfigTable();
      this.list = new String[this.listSize];

      // The first exception ends the loop, leaving that slot and all later ones null, which
      // getCode treats as no match.
      try {
         for(this.index = 0; this.index < this.listSize - 1; ++this.index) {
            this.list[this.index + 1] = this.loader.lookupValue(file, section, String.valueOf(this.index + 1));
         }

      } catch (Exception e) {
      }
   }

   /**
    * Any failure, including a missing resource, leaves script empty, because the bytes are assigned
    * only after the full read.
    */
   public void loadString(String path) {
      this.script = new byte[0];
      InputStream in = null;

      try {
         in = this.getClass().getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int read = 0;

         // Copies a byte at a time into a growing buffer, so the resource length need not be
         // known.
         while((read = in.read()) != -1) {
            out.write(read);
         }

         this.script = out.toByteArray();
         in.close();
      } catch (Exception e) {
      }

   }

   /**
    * Copies the bytes; any failure leaves script null.
    */
   public void loadBytes(byte[] data) {
      this.script = null;
      ByteArrayInputStream in = null;

      try {
         in = new ByteArrayInputStream(data);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int read = 0;

         while((read = in.read()) != -1) {
            out.write(read);
         }

         // toByteArray returns a new array, so later changes to data do not reach script.
         this.script = out.toByteArray();
         in.close();
      } catch (Exception e) {
      }

   }

   // reads the next line ending in a carriage return, starting at start
   private String getLine() {
      // Bytes are staged from the line's start, so each line must fit in 4096 bytes. Returns null
      // when no carriage return is left.
      byte[] buffer = new byte[4096];
      // Stays null when no carriage return lies between start and the end of script.
      String line = null;

      // Bytes before the carriage return are staged in buffer at index - start.
      for(this.index = this.start; this.index < this.script.length; ++this.index) {
         if (this.script[this.index] == 13) {
            // Length is index - nextpos, which equals index - start because RunScript copies
            // nextpos into start.
            byte[] lineBytes = new byte[this.index - this.nextpos];

            for(int i = 0; i < lineBytes.length; ++i) {
               // linePos starts equal to start, so this copies buffer from index 0.
               lineBytes[i] = buffer[this.linePos - this.start];
               ++this.linePos;
            }

            try {
               // Decoded as UTF-8; if that fails, the platform default charset is used.
               line = new String(lineBytes, "UTF-8");
            } catch (Exception e) {
               line = new String(lineBytes);
            }

            lineBytes = null;
            // Both offsets move past the carriage return; the line feed of a CRLF pair stays at
            // the start of the next line.
            this.linePos = this.index + 1;
            this.nextpos = this.index + 1;
            break;
         }

         buffer[this.index - this.start] = this.script[this.index];
      }

      return line;
   }

   /**
    * Dispatches a numeric code string; a non-numeric string throws NumberFormatException, and
    * codes outside 1 to 14 do nothing.
    */
   private void run(String code) {
      switch(Integer.parseInt(code)) {
      case 1:
         this.runIfEqual();
         break;
      case 2:
         this.runIfGreater();
         break;
      case 3:
         this.runIfLess();
         break;
      case 4:
         this.runIfGreaterEqual();
         break;
      case 5:
         this.runIfLessEqual();
         break;
      case 6:
         this.runIfNotEqual();
         break;
      case 7:
         this.op = "&&";
         break;
      case 8:
         this.op = "||";
         break;
      case 9:
         this.runIf();
         break;
      case 10:
         this.log((String)this.varList.elementAt(1));
         break;
      case 11:
         this.loadSex();
         break;
      case 12:
         this.loaddata();
         break;
      case 13:
         this.loadmap((String)this.varList.elementAt(1), (String)this.varList.elementAt(2), (String)this.varList.elementAt(3));
         break;
      case 14:
         this.loadLevel();
         break;
      default:
         break;
      }
   }

   /**
    * Code 10 prints its first argument.
    */
   public void log(String message) {
      System.out.println("" + message);
   }

   /**
    * Copies data with arraycopy; unlike loadBytes, null data throws instead of leaving script
    * null.
    */
   public void setScriptBytes(byte[] data) {
      this.script = null;
      this.script = new byte[data.length];
      System.arraycopy(data, 0, this.script, 0, data.length);
   }

   /**
    * Code 11 sets lhs to a fixed one-character string for the text comparisons.
    */
   private void loadSex() {
      this.lhs = "\u7537";
   }

   /**
    * Code 14 sets lhs to "10", so the numeric comparisons can parse it.
    */
   private void loadLevel() {
      this.lhs = "10";
   }
}
