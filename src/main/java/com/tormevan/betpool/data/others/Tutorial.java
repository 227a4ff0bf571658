/*
 * Holds a titled tutorial with a list of question-and-answer entries and converts it to and from
 * nested maps. Questions are stored as a map keyed by question id.
 */
package com.tormevan.betpool.data.others;

import java.util.ArrayList;
import java.util.HashMap;

public class Tutorial {

    public String id;
    public String title;
    public ArrayList<Question> questions;

    public Tutorial(){
        this.questions = new ArrayList<>();
    }

    public HashMap<String, Object> getDataMap(){

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("title", title);

        // Questions that share an id collapse into one entry: the last one in list order.
        HashMap<String, Object> questionMap = new HashMap<>();
        for (Question question:questions){
            questionMap.put(question.id, question.getDataMap());
        }
        map.put("questions", questionMap);

        return map;
    }

    public static Tutorial fromMap (HashMap<String, Object> map){

        Tutorial tutorial = new Tutorial();

        tutorial.id = (String) map.get("id");
        tutorial.title = (String) map.get("title");
        // This replaces the constructor's list. Questions then follow the map's unspecified
        // iteration order, so their order may differ from the list that was saved.
        tutorial.questions = new ArrayList<>();

        HashMap<String, Object> questionMap = (HashMap<String, Object>) map.get("questions");
        // A missing questions key leaves the list empty.
        if (questionMap != null) {
            for (Object questionObj : questionMap.values()) {
                tutorial.questions.add(Question.fromMap((HashMap<String, Object>) questionObj));
            }
        }

        return tutorial;
    }

    public static class Question{

        public String id;
        public String title;
        public String answer;
        /**
         * getDataMap leaves this field out, so every question read by fromMap starts with expanded
         * set to false.
         */
        public boolean expanded;

        public Question(){
            this.expanded = false;
        }

        public HashMap<String, Object> getDataMap(){
            HashMap<String, Object> map = new HashMap<>();

            map.put("id", id);
            map.put("title", title);
            map.put("answer", answer);

            return map;
        }

        public static Question fromMap(HashMap<String, Object> map){

            Question question = new Question();
            question.id = (String) map.get("id");
            question.title = (String) map.get("title");
            question.answer = (String) map.get("answer");

            return question;
        }

    }

}
